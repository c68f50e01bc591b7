package com.melvarex.dev.ui.search;

import app.chat.SearchViewListener;

/**
 * Has no members; it only declares the type as a SearchViewListener.
 */
public class MaterialSearchView implements SearchViewListener
{
}
