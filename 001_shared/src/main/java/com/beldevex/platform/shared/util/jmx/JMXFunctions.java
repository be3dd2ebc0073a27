/*
 * Keeps one lazily created instance whose methods work on an MBeanServerConnection passed in by
 * the caller. invoke forwards an operation call and returns its result. The lookup methods query
 * every registered MBean name and compare each canonical name with a given string.
 */
package com.beldevex.platform.shared.util.jmx;

import com.jniwrapper.PlatformContext;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.IOException;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

public class JMXFunctions {
 
    /**
     * Created by whichever getInstance overload runs first; later calls return that same object
     * and ignore any Logger they pass.
     */
    private static JMXFunctions instance = null;
    	 
    private JMXFunctions() { 
    }
    
    private JMXFunctions(Logger _log){
    	if(!PlatformContext.isLinux()) return;
    }
    
    public static JMXFunctions getInstance(){
		if(instance == null){ 
			instance = new JMXFunctions();
		}
		return instance;
	}
    
    public static JMXFunctions getInstance(Logger _log){
		if(instance == null){ 
			instance = new JMXFunctions( _log);
		}
		return instance;
	}
    
	  public Object invoke(MBeanServerConnection mbsc, 
			 	ObjectName mbeanName, 
	            String operation,
	            Object[] objects,
	            String[] types) throws IOException, InstanceNotFoundException, MBeanException,
	                                                  ReflectionException{
		// objects holds the arguments and types the matching signature class names, position by
		// position.
		return mbsc.invoke(mbeanName, operation, objects, types);

	  }
	
	
	public boolean findMBeanByName(MBeanServerConnection mbsc, String mb_name, ObjectName mbeanName)throws IOException{
		boolean found = false;
		// Passing null for both the name pattern and the query selects every registered MBean.
		Set<ObjectName> names = mbsc.queryNames(null, null);
		for (ObjectName name : names) {
			// Canonical names sort key properties, so mb_name must use that form:
			// "d:type=x,name=y" matches only as "d:name=y,type=x".
			String MBeanName = name.getCanonicalName();
			UtilsPack.loginfo(name.toString());
			if (MBeanName.equals(mb_name)){
				if(MBeanName.startsWith("com.sun.appserv")){
					UtilsPack.loginfo(MBeanName);
				};
				mbeanName = name;
				// The loop does not stop at a match, so every name is still scanned and logged.
				found = true;
			}
		}

		return found;
	}
	
	public boolean findMBeanByName(MBeanServerConnection mbsc, String mb_name)throws IOException{
		boolean found = false;
		Set<ObjectName> names = mbsc.queryNames(null, null);
		for (ObjectName name : names){
			if (name.getCanonicalName().equals(mb_name)){
				// Same canonical-name match as the overload above, without logging.
				found = true;
			}
		}

		return found;
	}
	
	public Set<ObjectName> listMBeans(MBeanServerConnection mbsc)throws IOException{

		return mbsc.queryNames(null, null);
	}

}
