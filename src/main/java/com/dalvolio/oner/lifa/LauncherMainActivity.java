/*
 * Declares a MainActivity subclass that adds no members of its own.
 */
package com.dalvolio.oner.lifa;

public class LauncherMainActivity extends MainActivity {

}
