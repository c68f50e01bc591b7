/*
 * Adds nothing to ParentSaveInstanceIdService; all behaviour is inherited unchanged.
 */
package com.melvarex.dev.instanceid.service;

import com.melvarex.dev.ParentSaveInstanceIdService;

public class SaveInstanceIdService extends ParentSaveInstanceIdService {
}
