package de.seldelia.util.service;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;

/** Creates services once per type and name and registers them with the platform MBean server */
public class ServiceFactory {
	private static final ServiceFactory instance = new ServiceFactory();

	private final Map<ObjectName, Object> services = new HashMap<>();

	public static ServiceFactory getInstance() {
		return instance;
	}

	/** Returns the service of a MBean type under a name, created on the first call */
	public synchronized Object getService(Class type, String name) throws Exception {
		Class<?> serviceClass = Class.forName(StringUtils.removeEnd(type.getName(), "MBean"));
		ObjectName objectName = new ObjectName(type.getPackage().getName() + ":type=" + serviceClass.getSimpleName() + ",name=" + name);
		Object service = services.get(objectName);
		if (service == null) {
			service = serviceClass.getDeclaredConstructor().newInstance();
			ManagementFactory.getPlatformMBeanServer().registerMBean(service, objectName);
			services.put(objectName, service);
		}
		return service;
	}
}
