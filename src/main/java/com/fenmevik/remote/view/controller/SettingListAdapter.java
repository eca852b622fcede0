/*
 * Declares a class with no fields or methods.
 */
package com.fenmevik.remote.view.controller;

public class SettingListAdapter {

}
