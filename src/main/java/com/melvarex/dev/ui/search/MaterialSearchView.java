package com.melvarex.dev.ui.search;

import androidx.lifecycle.LifecycleObserver;

/**
 * Has no members; it only declares the type as a LifecycleObserver.
 */
public class MaterialSearchView implements LifecycleObserver
{
}
