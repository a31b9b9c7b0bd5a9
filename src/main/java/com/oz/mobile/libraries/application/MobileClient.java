/*
 * Boots the application: the constructor publishes itself, a fresh Account and a MainController in
 * static fields that other classes read, then initialises the controller. startApp starts the
 * controller. Pausing and destroying both end in destroyApp, which shuts the controller down,
 * saves the store and signals destruction.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Account;
import unnamed.MainController;
import unnamed.Navigator;
import unnamed.TaskFactory;

/**
 * Main MIDlet entry point. Creates the store and the controller and handles
 * the application lifecycle transitions.
 */
public class MobileClient extends MIDlet implements Runnable {
    public static TaskFactory controller;
    public static MIDlet midlet;
    public static Account store;

    /**
     * Store and midlet are assigned before MainController is created and init runs, so both are
     * already non-null by then.
     */
    public MobileClient() {
        MobileClient.midlet = this;
        MobileClient.store = new Account();
        Navigator.setMidlet(this);
        MobileClient.controller = new MainController(Display.getDisplay(this));
        MobileClient.controller.init();
    }

    public final void startApp() throws MIDletStateChangeException {
        MobileClient.controller.start();
    }

    /**
     * Pausing is not a resumable state here: suspend stops the controller and then destroys the
     * MIDlet.
     */
    public final void pauseApp() {
        suspend();
    }

    /**
     * The controller shuts down before the store is saved, and notifyDestroyed comes last.
     */
    public final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        MobileClient.controller.shutdown(unconditional);
        MobileClient.store.save();
        MobileClient.midlet.notifyDestroyed();
    }

    @Override
    public final void run() {
        try {
            Thread.currentThread();
        } catch (Exception e) {
        }
    }

    public final synchronized void suspend() {
        MobileClient.controller.stop();
        destroy();
    }

    /**
     * A MIDletStateChangeException from destroyApp is only printed, so callers never see it.
     */
    public final void destroy() {
        try {
            destroyApp(false);
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }
}
