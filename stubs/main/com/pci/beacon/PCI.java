/*
 * Keeps a single instance, replaced when another Context is passed; the start calls only record
 * the last id and type.
 */
package com.pci.beacon;

import android.content.Context;

/**
 * Stand-in for the third-party TV attribution beacon library, which no registry serves. It has
 * only the members that registry/RepositoryImpl calls. The real library listens for TV beacons
 * on the device; this one only remembers which beacons were started, for the SDK's code to run.
 */
public class PCI {
    private static PCI instance;

    public final Context context;
    public String beaconId;
    public String beaconType;
    public String dmrId;
    public String dmrType;

    private PCI(Context context) {
        this.context = context;
    }

    public static synchronized PCI with(Context context) {
        if (instance == null || instance.context != context) {
            instance = new PCI(context);
        }
        return instance;
    }

    public void beaconStart(String id, String type) {
        this.beaconId = id;
        this.beaconType = type;
    }

    public void DMRStart(String id, String type) {
        this.dmrId = id;
        this.dmrType = type;
    }
}
