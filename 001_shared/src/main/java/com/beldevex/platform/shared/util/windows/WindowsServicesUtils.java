/*
 * Finds Windows services through JNIWrapper's ServiceManager. getService first opens the given
 * name directly and, if that yields nothing, scans every service for a case-insensitive match on
 * name or display name. Each public lookup builds its own manager with full access and closes it
 * in a finally block. Handles that are not given back are closed along the way. Any Service a
 * caller receives stays open and is the caller's to close, for instance through closeServices.
 */
package com.beldevex.platform.shared.util.windows;

import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceManager;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsServicesUtils {

	protected static transient Logger log = LoggerFactory.getLogger(WindowsServicesUtils.class);

	private WindowsServicesUtils(){}



	/**
	 * Return list of all windows as List of Service objects.
	 *
	 * @see Service
	 * @return collection of Service objects (actually -- its an array)
	 */
	private static Service[] getAllWindowsServices(ServiceManager serviceManager)
	{
		Service.AccessRights serviceAccessRights = createServiceAccessRights();
		return serviceManager.getServices(serviceAccessRights);
	}

	private static Service.AccessRights createServiceAccessRights() {
		Service.AccessRights serviceAccessRights = new Service.AccessRights();
		serviceAccessRights.setAll(true);
		return serviceAccessRights;
	}

	/**
	 * The manager is returned open; every caller closes it in a finally block.
	 */
	private static ServiceManager createServiceManager() {
		ServiceManager serviceManager = new ServiceManager();
		ServiceManager.AccessRights accessRights = serviceManager.getAccess();
		accessRights.setEnumerateService(true);
		accessRights.setAll(true);
		return serviceManager;
	}

	public static Service getService(String serviceName) {
		if (serviceName == null) {
			throw new NullPointerException("serviceName can not be null");
		}
		Service res = null;
		LinkedList<Service> services = null;
		ServiceManager serviceManager = null;
		try{
			serviceManager = createServiceManager();
			// The direct open returns null when it throws (logged at info), which sends the lookup
			// on to the full scan.
			res = getServiceDirectlyByName(serviceName, serviceManager);
			if(res != null) {
				return res;
			}
			services = innerGetServicesByNameOrDisplayName(serviceName, serviceManager);
			int numOfMatchingServices = services.size();
			if(! services.isEmpty()) {
				// remove() takes the first match out of the list, so closeServices in the finally
				// block closes only the extra matches and leaves the returned handle open. With
				// three matches, one is returned, two are closed and the warning reports 3.
				res = services.remove();
				if(! services.isEmpty()) {
					log.warn("More Then one Service was found with name or displayName [" + serviceName + "] (" + numOfMatchingServices + " services where found, when only 1 was expected)");
				}
			}
		} finally {
			closeServices(services);
			if(serviceManager != null) {
				serviceManager.close();
			}
		}
		return res;
	}

	/**
	 * Skips a null list and null entries; the list itself is left unchanged.
	 */
	public static void closeServices(List<Service> services) {
		if(services != null) {
			for (Service service : services) {
				if(service != null) {
					service.close();
				}
			}
		}
	}

	public static List<Service> getServicesByNameOrDisplayName(String serviceName) {
		if (serviceName == null) {
			throw new NullPointerException("serviceName can not be null");
		}
		ServiceManager serviceManager = null;
		try {
			serviceManager = createServiceManager();
			return innerGetServicesByNameOrDisplayName(serviceName, serviceManager);
		} finally {
			if(serviceManager != null) {
				serviceManager.close();
			}
		}
	}

	/**
	 * Non-matching services are closed at once; matches are kept open in enumeration order.
	 */
	private static LinkedList<Service> innerGetServicesByNameOrDisplayName(String serviceName, ServiceManager serviceManager) {
		LinkedList<Service> res = new LinkedList<Service>();
		Service[] services = getAllWindowsServices(serviceManager);
		for (Service service : services) {
			boolean match = isServiceNameOrDisplayName(serviceName, service);
			if(match) {
				res.add(service);
			}
			else{
				service.close();
			}
		}
		return res;
	}

	private static Service getServiceDirectlyByName(String serviceName, ServiceManager serviceManager) {
		Service res = null;
		try{
			Service.AccessRights accessRights = createServiceAccessRights();
			res = serviceManager.open(serviceName, accessRights);
		}catch(Exception e) {
			log.info("could not open service " + serviceName + " directly by its name");
		}
		return res;
	}

	/**
	 * A service whose name or display name cannot be read counts as no match, so one unreadable
	 * service does not stop the scan. Case is ignored, so "spooler" matches "Spooler".
	 */
	private static boolean isServiceNameOrDisplayName(String serviceName, Service service) {
		String name  = null;
		String displayName = null;
		try{
			name = service.getName();
		}catch(Exception e) {
			log.warn("Can not get Windows Service name", e);
			return false;
		}
		try{
			displayName = service.getDisplayName();
		}catch(Exception e) {
			log.warn("Can not get Windows Service Display name. Service name: [" + name + "]", e);
			return false;
		}

		return serviceName.equalsIgnoreCase(name) || serviceName.equalsIgnoreCase(displayName);
	}

	/**
	 * getService throws NullPointerException for a null name. A found service is closed straight
	 * away, since only its existence is reported.
	 */
	public static boolean checkIfServiceExists(String serviceName) {
		Service service = getService(serviceName);
		if (service != null) {
			service.close();
			return true;
		}
		return false;
	}
}
