/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.dalvolio.oner.lifa.helper;

public class LurSim {

}
