// Stand-in for the maker's device-control library (ModuleType), not served: the kinds of device it controls.
package com.tobit.labs.deviceControlLibrary;

public enum ModuleType {
    VanMoof
}
