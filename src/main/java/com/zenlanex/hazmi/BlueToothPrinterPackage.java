/*
 * Hands React Native the package's native modules. createNativeModules returns a new list holding
 * one BlueToothPrinter built over the given context, and createViewManagers returns an empty list,
 * so the package adds no views.
 */
package com.zenlanex.hazmi;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the ThermalPrinter module with a React Native app: add it to the app's packages.
 */
public class BlueToothPrinterPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds a new module instance; the tests take element 0 of this list and cast
        // it to BlueToothPrinter.
        modules.add(new BlueToothPrinter(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
