/*
 * Estimates used memory by adding Debug's native heap allocated size to its global allocation
 * size.
 */
package com.privotec.mobile.acs.services;

import android.os.Debug;

public class MemoryUsageService {
    public MemoryUsageService() {
    }
    
    public static long getUsedMemory() {
        return Debug.getNativeHeapAllocatedSize() + Debug.getGlobalAllocSize();
    }    
}
