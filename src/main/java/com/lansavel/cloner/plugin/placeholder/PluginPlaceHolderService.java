/*
 * Declares a base service with no behaviour of its own and one hundred empty nested subclasses,
 * ServiceSlot0 through ServiceSlot99, that inherit it unchanged. Each subclass is a distinct class
 * with its own qualified name, so the platform can treat each one as a separate service component.
 * Several slots can therefore run at the same time while sharing one implementation. No state is
 * shared between slots, and nothing in this file orders calls among them.
 */
package com.lansavel.cloner.plugin.placeholder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Pool of placeholder services; each subclass is a separate slot.
 */
public class PluginPlaceHolderService extends Service {
    /**
     * Only onBind is overridden, so onCreate, onStartCommand and onDestroy keep the defaults from
     * android.app.Service, and a start request on any slot gets the platform's default start
     * behaviour.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Slots are declared from 99 down to 0, and this order has no effect at run time. Each nested
     * class must stay public and static so the platform can create it through reflection with a
     * no-argument constructor; a non-static inner class could not be built that way.
     */
    public static class ServiceSlot99 extends PluginPlaceHolderService {}
    public static class ServiceSlot98 extends PluginPlaceHolderService {}
    public static class ServiceSlot97 extends PluginPlaceHolderService {}
    public static class ServiceSlot96 extends PluginPlaceHolderService {}
    public static class ServiceSlot95 extends PluginPlaceHolderService {}
    public static class ServiceSlot94 extends PluginPlaceHolderService {}
    public static class ServiceSlot93 extends PluginPlaceHolderService {}
    public static class ServiceSlot92 extends PluginPlaceHolderService {}
    public static class ServiceSlot91 extends PluginPlaceHolderService {}
    public static class ServiceSlot90 extends PluginPlaceHolderService {}
    public static class ServiceSlot89 extends PluginPlaceHolderService {}
    public static class ServiceSlot88 extends PluginPlaceHolderService {}
    public static class ServiceSlot87 extends PluginPlaceHolderService {}
    public static class ServiceSlot86 extends PluginPlaceHolderService {}
    public static class ServiceSlot85 extends PluginPlaceHolderService {}
    public static class ServiceSlot84 extends PluginPlaceHolderService {}
    public static class ServiceSlot83 extends PluginPlaceHolderService {}
    public static class ServiceSlot82 extends PluginPlaceHolderService {}
    public static class ServiceSlot81 extends PluginPlaceHolderService {}
    public static class ServiceSlot80 extends PluginPlaceHolderService {}
    public static class ServiceSlot79 extends PluginPlaceHolderService {}
    public static class ServiceSlot78 extends PluginPlaceHolderService {}
    public static class ServiceSlot77 extends PluginPlaceHolderService {}
    public static class ServiceSlot76 extends PluginPlaceHolderService {}
    /**
     * Android resolves a service by its fully qualified class name, here of the form
     * PluginPlaceHolderService$ServiceSlotN, so renaming or moving a slot changes the component it
     * stands for.
     */
    public static class ServiceSlot75 extends PluginPlaceHolderService {}
    public static class ServiceSlot74 extends PluginPlaceHolderService {}
    public static class ServiceSlot73 extends PluginPlaceHolderService {}
    public static class ServiceSlot72 extends PluginPlaceHolderService {}
    public static class ServiceSlot71 extends PluginPlaceHolderService {}
    public static class ServiceSlot70 extends PluginPlaceHolderService {}
    public static class ServiceSlot69 extends PluginPlaceHolderService {}
    public static class ServiceSlot68 extends PluginPlaceHolderService {}
    public static class ServiceSlot67 extends PluginPlaceHolderService {}
    public static class ServiceSlot66 extends PluginPlaceHolderService {}
    public static class ServiceSlot65 extends PluginPlaceHolderService {}
    public static class ServiceSlot64 extends PluginPlaceHolderService {}
    public static class ServiceSlot63 extends PluginPlaceHolderService {}
    public static class ServiceSlot62 extends PluginPlaceHolderService {}
    public static class ServiceSlot61 extends PluginPlaceHolderService {}
    public static class ServiceSlot60 extends PluginPlaceHolderService {}
    public static class ServiceSlot59 extends PluginPlaceHolderService {}
    public static class ServiceSlot58 extends PluginPlaceHolderService {}
    public static class ServiceSlot57 extends PluginPlaceHolderService {}
    public static class ServiceSlot56 extends PluginPlaceHolderService {}
    public static class ServiceSlot55 extends PluginPlaceHolderService {}
    public static class ServiceSlot54 extends PluginPlaceHolderService {}
    public static class ServiceSlot53 extends PluginPlaceHolderService {}
    public static class ServiceSlot52 extends PluginPlaceHolderService {}
    public static class ServiceSlot51 extends PluginPlaceHolderService {}
    /**
     * No slot adds members, so any change made in the base class reaches every slot at once;
     * giving one slot different behaviour would need overrides in that slot's own body.
     */
    public static class ServiceSlot50 extends PluginPlaceHolderService {}
    public static class ServiceSlot49 extends PluginPlaceHolderService {}
    public static class ServiceSlot48 extends PluginPlaceHolderService {}
    public static class ServiceSlot47 extends PluginPlaceHolderService {}
    public static class ServiceSlot46 extends PluginPlaceHolderService {}
    public static class ServiceSlot45 extends PluginPlaceHolderService {}
    public static class ServiceSlot44 extends PluginPlaceHolderService {}
    public static class ServiceSlot43 extends PluginPlaceHolderService {}
    public static class ServiceSlot42 extends PluginPlaceHolderService {}
    public static class ServiceSlot41 extends PluginPlaceHolderService {}
    public static class ServiceSlot40 extends PluginPlaceHolderService {}
    public static class ServiceSlot39 extends PluginPlaceHolderService {}
    public static class ServiceSlot38 extends PluginPlaceHolderService {}
    public static class ServiceSlot37 extends PluginPlaceHolderService {}
    public static class ServiceSlot36 extends PluginPlaceHolderService {}
    public static class ServiceSlot35 extends PluginPlaceHolderService {}
    public static class ServiceSlot34 extends PluginPlaceHolderService {}
    public static class ServiceSlot33 extends PluginPlaceHolderService {}
    public static class ServiceSlot32 extends PluginPlaceHolderService {}
    public static class ServiceSlot31 extends PluginPlaceHolderService {}
    public static class ServiceSlot30 extends PluginPlaceHolderService {}
    public static class ServiceSlot29 extends PluginPlaceHolderService {}
    public static class ServiceSlot28 extends PluginPlaceHolderService {}
    public static class ServiceSlot27 extends PluginPlaceHolderService {}
    public static class ServiceSlot26 extends PluginPlaceHolderService {}
    public static class ServiceSlot25 extends PluginPlaceHolderService {}
    /**
     * The platform keeps at most one live instance of a given service class, so starting the same
     * slot twice reuses the running instance and calls onStartCommand again. Separate classes are
     * what allow separate, independent instances.
     */
    public static class ServiceSlot24 extends PluginPlaceHolderService {}
    public static class ServiceSlot23 extends PluginPlaceHolderService {}
    public static class ServiceSlot22 extends PluginPlaceHolderService {}
    public static class ServiceSlot21 extends PluginPlaceHolderService {}
    public static class ServiceSlot20 extends PluginPlaceHolderService {}
    public static class ServiceSlot19 extends PluginPlaceHolderService {}
    public static class ServiceSlot18 extends PluginPlaceHolderService {}
    public static class ServiceSlot17 extends PluginPlaceHolderService {}
    public static class ServiceSlot16 extends PluginPlaceHolderService {}
    public static class ServiceSlot15 extends PluginPlaceHolderService {}
    public static class ServiceSlot14 extends PluginPlaceHolderService {}
    public static class ServiceSlot13 extends PluginPlaceHolderService {}
    public static class ServiceSlot12 extends PluginPlaceHolderService {}
    public static class ServiceSlot11 extends PluginPlaceHolderService {}
    public static class ServiceSlot10 extends PluginPlaceHolderService {}
    public static class ServiceSlot9 extends PluginPlaceHolderService {}
    public static class ServiceSlot8 extends PluginPlaceHolderService {}
    public static class ServiceSlot7 extends PluginPlaceHolderService {}
    public static class ServiceSlot6 extends PluginPlaceHolderService {}
    public static class ServiceSlot5 extends PluginPlaceHolderService {}
    public static class ServiceSlot4 extends PluginPlaceHolderService {}
    public static class ServiceSlot3 extends PluginPlaceHolderService {}
    public static class ServiceSlot2 extends PluginPlaceHolderService {}
    public static class ServiceSlot1 extends PluginPlaceHolderService {}
    /**
     * ServiceSlot0 is the lowest index, and 0 through 99 gives exactly one hundred slots. Nothing
     * in this file enumerates them, so adding a slot means declaring another nested class such as
     * ServiceSlot100.
     */
    public static class ServiceSlot0 extends PluginPlaceHolderService {}
}
