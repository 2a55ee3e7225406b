/*
 * Empty class with no members; nothing in the shown code refers to it.
 */
package com.telvofen.mobspr;

public class DataBindingTriggerClass {
}
