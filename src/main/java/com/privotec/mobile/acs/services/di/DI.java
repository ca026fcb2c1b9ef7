/*
 * Builds one process-wide Guice injector lazily and returns that same injector on every later
 * call. Each createInjector overload uses its modules only while rootInjector is still null. After
 * the first call, any modules passed are ignored. getRootInjector returns null until one of the
 * overloads has run.
 */
package com.privotec.mobile.acs.services.di;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DI {

	private static Injector rootInjector = null;
	
	
	/**
	 * The required first module is placed ahead of the varargs in the list handed to Guice.
	 */
	public static Injector createInjector(AbstractModule module, Module... modules) {

		if(rootInjector == null) {			
        	List<Module> modulesList = new ArrayList<Module>();
            modulesList.add(module);
            modulesList.addAll(Arrays.asList(modules));
            Injector injector = Guice.createInjector(modulesList);
            rootInjector = injector;
		}
		
		return rootInjector;
	}
	
	public static Injector createInjector(Module... modules) {
		
		if(rootInjector == null) {			
        	List<Module> modulesList = new ArrayList<Module>();
            modulesList.addAll(Arrays.asList(modules));
            Injector injector = Guice.createInjector(modulesList);
            rootInjector = injector;
		}
		
		return rootInjector;
	}
	
	public static Injector getRootInjector() {
		return rootInjector;
	}	

}
