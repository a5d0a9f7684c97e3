package com.gn.intelligentheadset.gninternal.impl.discovery;

import android.content.Context;

import com.gn.intelligentheadset.IHSDeviceDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps discovered descriptors across runs as one serialized list in the app's private file
 * storage; duplicates are kept out by equals.
 */
public class DeviceDiscoveryCache {
	private final static String cacheFileName = "DeviceDiscoveryCache.bin";
	private Context context;
	private List<IHSDeviceDescriptor> descriptors;
	
	private static final class CacheLogConfig {
		final static String tag = DeviceDiscoveryCache.class.getSimpleName();
		final private static int logLevel = 6;
		//Extra logging calls
		final static boolean verboseLogging = false; 
		final static boolean traceLogging = false; 
		final static boolean debugLogging = false; 
		final static boolean dumpLogging = false; 
		final static boolean timingLogging = false; 
	}
	
    public DeviceDiscoveryCache(Context context){
    	this.context = context;
    	this.descriptors = new ArrayList<IHSDeviceDescriptor>();

    	// read in the cache from the internal storage area
		// Any failure to open or decode the file leaves the list empty, so a missing or damaged
		// cache never stops construction; the file is closed either way.
		try (FileInputStream fileIn = context.openFileInput(cacheFileName);
				ObjectInputStream in = new ObjectInputStream(fileIn)) {
	    	this.descriptors = (ArrayList) in.readObject();
		} catch (FileNotFoundException e) {
			// first time run, probably
		} catch (StreamCorruptedException e) {
			// unreadable cache, start empty
		} catch (IOException e) {
			// read failure, start empty
		} catch (ClassNotFoundException e) {
			// cache content could not be decoded, start empty
		}
    }

    /**
     * Duplicates are judged by the descriptor's equals, so a second descriptor with the same
     * address is ignored and the first one stays; returns this so calls can be chained.
     */
    public DeviceDiscoveryCache add(IHSDeviceDescriptor i) {
    	if (!this.descriptors.contains(i))
    		this.descriptors.add(i);
    	
    	return this;
    }
    
    public boolean contains(IHSDeviceDescriptor i) {
    	return this.descriptors.contains(i);
    }
    
    /**
     * Returns the cached instance equal to the given one, or null when none is cached; callers use
     * it to swap a fresh descriptor for the stored one.
     */
    public IHSDeviceDescriptor find(IHSDeviceDescriptor i) {
    	IHSDeviceDescriptor match = null;
    	
    	if (this.descriptors.contains(i))
    		match = this.descriptors.get(this.descriptors.indexOf(i));
    	
    	return match;
    }
    
    /**
     * Overwrites the whole file with the current list; returns false on any write failure and
     * leaves the in-memory list unchanged.
     */
    public boolean save() {
    	try (FileOutputStream fileOut = this.context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
    			ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
    		out.writeObject(this.descriptors);
    	} catch (FileNotFoundException e) {
    		return false;
    	} catch (IOException e) {
    		return false;
    	}
    	
    	return true;
    }
}
