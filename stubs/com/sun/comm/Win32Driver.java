// Stand-in for Sun's Java Communications API Win32 driver (com.sun.comm.Win32Driver), which no
// package registry serves. The port work is done by the javax.comm shim in this folder, so
// initialize() has nothing to do.
package com.sun.comm;

import javax.comm.CommDriver;

public class Win32Driver implements CommDriver {

    public Win32Driver() {
    }

    public void initialize() {
    }
}
