/*
 * Invokes one operation on a remote MBean over an RMI JMX connector and reports the outcome as a
 * BooleanResult, putting the operation's return value in returnObject. execute first checks its
 * inputs (the SSL store settings and the lengths of the parameter and type arrays), then builds
 * the service URL and connection environment, connects, looks up the MBean by name, converts
 * string arguments to their declared types through checkTypes, and calls the operation through
 * JMXFunctions. Each failure along the way is logged and returned as a false BooleanResult instead
 * of being thrown, and a catch-all around the whole body does the same for any other exception.
 * Enabling SSL also sets JVM-wide system properties and may install a security manager, so it
 * affects the rest of the process.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.jmx.JMXFunctions;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RMISecurityManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.SSLContext;

@ActionDescriptor(name="Activate JMX", description="Used to invoke an operation on an existing MBean with or without objects. <br/>" + "If the remote connector uses SSL, please set the Is SSL input to True and fill in a valid trust store path (path to the file holding the list of trusted hosts store) <br/>" + " in the Trust Store Path input, and fill in a valid key store path (path to the file of keys store) in the Keys Store Path input. ", category="JMX")
public class ActivateJMX extends Action {
  
  @ParameterDescriptor(description="The JMX server host name. Add the character '/' in front of JNDI references, for example: /jndi/rmi://DOMAIN", nullable=false, out=false)
  private String serverURL = null;
  @ParameterDescriptor(description="A user name to use to login to the JMX Server. Leave blank if no login is needed.", nullable=true, out=false)
  private String username;
  @ParameterDescriptor(description="A user password to use to login to the JMX Server. Leave blank if no login is needed.", nullable=true, out=false)
  private Password password;
  /**
   * Starts at 8080, parsed from DEFAULT_PORT; execute puts the default back if a caller has set it
   * to null.
   */
  @ParameterDescriptor(description="The JMX server port number to use to connect to the JMX server.", out=false, defaultValueAsString="8080")
  private Integer port = Integer.valueOf(DEFAULT_PORT);
  /**
   * Last segment of the service URL, after the port and a '/'; like port, it is reset to its
   * default when null.
   */
  @ParameterDescriptor(description="The JMX base directory path to use in the JMX server connection string, for example, the value will be used like this as the connection string: service:jmx:rmi://myjmxhost:8080/jmxrmi", out=false, defaultValueAsString="jmxrmi")
  private String baseDirPath = DEFAULT_URL_PATH;
  @ParameterDescriptor(description="The name of the JMX MBean to activate. A lookup for the MBean's name is performed before the MBean is activated.", nullable=false, out=false)
  private String JMXName;
  @ParameterDescriptor(description="The name of the method (Operation) in the specified MBean that will be activated.", nullable=false, out=false)
  private String operationName;
  @ParameterDescriptor(description="An array of values to pass to the method specified in the Operation Name input. The way to pass object array, is by using an Object Array Parameter.", out=false)
  private Serializable[] operationParameters;
  /**
   * Fully qualified class names or primitive names such as "int", matched to operationParameters
   * by position; checkTypes uses them for both conversion and validation.
   */
  @ParameterDescriptor(description="An array of the types of values specified in the Operation Parameters input, the types should be ordered the same as the Operation Parameters specified.", out=false)
  private String[] operationParameterTypes;
  @ParameterDescriptor(description="The return value of the method (Operation) specified after invocation, if this step has failed this output will return null, this output should be used with an Object Parameter.", in=false, out=true)
  private transient Object returnObject;
  @ParameterDescriptor(description="Set to True if the connection to the JMX server should be created using SSL.", out=false, defaultValueAsString="False")
  private boolean isSSL = false;
  @ParameterDescriptor(description="Path to the trust store to use with the connection to the JMX server. This value is needed only if using SSL to create the connection to the JMX server, as indicated by the Is SSL input.", out=false)
  private String trustStorePath;
  @ParameterDescriptor(description="The trust store password to use with the connection to the JMX server. This value is needed only if using SSL to create the connection to the JMX server, as indicated by the Is SSL input.", out=false)
  private Password trustStorePassword;
  @ParameterDescriptor(description="Path to the key store to use with the connection to the JMX server. This value is needed only if using SSL to create the connection to the JMX server, as indicated by the Is SSL input.", out=false)
  private String keystorePath;
  @ParameterDescriptor(description="The key store password to use with the connection to the JMX server. This value is needed only if using SSL to create the connection to the JMX server, as indicated by the Is SSL input.", out=false)
  private Password keystorePassword;
  
  @ParameterDescriptor(hidden=true, description="")
  private static final String DEFAULT_PORT = "8080";
  @ParameterDescriptor(hidden=true, description="")
  private static final String DEFAULT_URL_PATH = "jmxrmi";
  
  private static final long serialVersionUID = 3882173746901172082L;

  public Result execute() {
    JMXFunctions jf = JMXFunctions.getInstance();
    
    try {
      // Setters accept null, so the defaults are restored here before they are used to build the
      // URL.
      if (port == null) {
        port = Integer.valueOf(DEFAULT_PORT);
      }
      if (baseDirPath == null) {
        baseDirPath = DEFAULT_URL_PATH;
      }
      
      // The SSL inputs are all checked before any system property is touched, so a failed check
      // leaves the JVM settings unchanged.
      if (isSSL)
      {
        if ((this.trustStorePassword == null) || (this.trustStorePath == null) || (this.keystorePassword == null) || (this.keystorePath == null))
        {
          String msg = "One or more of the essential parameters for SSL enabled connection are missing";
          _log.error("One or more of the essential parameters for SSL enabled connection are missing");
          return new BooleanResult(false, "One or more of the essential parameters for SSL enabled connection are missing");
        }
        // Both stores must exist, be regular files and be readable; a directory path or a file
        // without read permission fails here rather than later inside the SSL handshake.
        File file = new File(this.trustStorePath);
        if ((!file.exists()) || (!file.isFile()) || (!file.canRead()))
        {
          String msg = "The trust store path points to an invalid resource, either missing, non-readable or not a file";
          _log.error("The trust store path points to an invalid resource, either missing, non-readable or not a file");
          return new BooleanResult(false, "The trust store path points to an invalid resource, either missing, non-readable or not a file");
        }
        file = new File(this.keystorePath);
        if ((!file.exists()) || (!file.isFile()) || (!file.canRead()))
        {
          String msg = "The key store path points to an invalid resource, either missing, non-readable or not a file";
          _log.error("The key store path points to an invalid resource, either missing, non-readable or not a file");
          return new BooleanResult(false, "The key store path points to an invalid resource, either missing, non-readable or not a file");
        }
      }
        
      // The check runs only when both arrays are set. If parameters are given without types,
      // checkTypes fails on the null types array and the outer catch returns a failure result.
      if ( (this.operationParameters != null) && (this.operationParameterTypes != null) && (this.operationParameters.length != this.operationParameterTypes.length) )
      {
        String msg = "Length of operationParameterTypes and operationParameters is not equal";
        _log.error("Length of operationParameterTypes and operationParameters is not equal");
        return new BooleanResult(false, "Length of operationParameterTypes and operationParameters is not equal");
      }
      
      String joinedurl = UtilsPack.join(new String[] { "service:jmx:rmi://", serverURL, ":" , port.toString(), 
        "/", this.baseDirPath});
      JMXServiceURL url = new JMXServiceURL(joinedurl);
      _log.info("JMX url = " + url);
      Map<String, Object> env = new HashMap<String, Object>();
      // Credentials are always sent, even when both entries are null, as a two-element array of
      // user name and clear-text password.
      String[] creds = { username, this.password == null ? null : this.password.getPassword() };
      env.put("jmx.remote.credentials", creds);
      if (isSSL)
      {
        _log.info("SSL requested and enabled: truststore = " + this.trustStorePath);
        // These are JVM-wide properties, so they stay set after this action returns and apply to
        // every other SSL connection in the same process.
        System.setProperty("javax.net.ssl.trustStore", this.trustStorePath);
        System.setProperty("javax.net.ssl.trustStorePassword", this.trustStorePassword.getPassword());
        System.setProperty("javax.net.ssl.keyStore", this.keystorePath);
        System.setProperty("javax.net.ssl.keyStorePassword", this.keystorePassword.getPassword());
        System.setProperty("com.sun.management.jmxremote.registry.ssl", "true");
        // Initialises the default SSLContext after the store system properties are set.
        SSLContext.getDefault();
        
        env.put("java.naming.provider.url", "true");
        env.put("com.sun.management.jmxremote.registry.ssl", "true");
        env.put("javax.net.ssl.trustStore", this.trustStorePath);
        env.put("javax.net.ssl.keyStore", this.keystorePath);
        env.put("javax.net.ssl.trustStorePassword", this.trustStorePassword == null ? null : this.trustStorePassword.getPassword());
        
        env.put("javax.net.ssl.keyStorePassword", this.keystorePassword == null ? null : this.keystorePassword.getPassword());
        
        System.setProperty("com.sun.management.jmxremote.ssl.need.client.auth", "true");
        System.setProperty("java.security.policy", "client.policy");
        // A security manager is installed only if none exists; once set, it stays in force for the
        // whole JVM.
        if (System.getSecurityManager() == null) {
          System.setSecurityManager(new RMISecurityManager());
        }
      }
      // Points the connector factory at the JDK's own protocol provider package when it resolves
      // the rmi protocol.
      env.put("jmx.remote.protocol.provider.pkgs", "com.sun.jmx.remote.protocol");
      JMXConnector cc = null;
      try {
        // Only IOException and SecurityException are mapped to specific messages here; anything
        // else thrown while connecting reaches the outer catch.
        cc = JMXConnectorFactory.connect(url, env);
      } catch (IOException ex) {
        String msg = "Connection cannot be made because of a communication problem: " + ex.getMessage();
        _log.error(msg, ex);
        return new BooleanResult(false, msg, ex);
      } catch (SecurityException ex) {
        String msg = "Connection cannot be made for security reasons: " + ex.getMessage();
        _log.error(msg, ex);
        return new BooleanResult(false, msg, ex);
      }
      _log.info("Connection made to " + url.getHost());
      MBeanServerConnection mbsc = cc.getMBeanServerConnection();
      _log.info("Looking for the MBean = " + JMXName);
      MBeanInfo mbInfo = null;
      // A syntactically invalid name throws MalformedObjectNameException, which falls through to
      // the outer catch with its generic "Exception occurred" message.
      ObjectName mbean = new ObjectName(JMXName);
      try {
        // Looking up the MBean info confirms the MBean exists before the invoke, so an
        // unregistered name gets its own clear message.
        mbInfo = mbsc.getMBeanInfo(mbean);
      } catch (InstanceNotFoundException ex) {
        String msg = "The MBean specified is not registered in the MBean server";
        _log.error("The MBean specified is not registered in the MBean server", ex);
        return new BooleanResult(false, "The MBean specified is not registered in the MBean server", ex);
      }
      if (mbInfo == null) {
        String msg = "JMX MBean not found";
        _log.error("JMX MBean not found");
        return new BooleanResult(false, "JMX MBean not found");
      }
      this._log.info("MBean found: class = " + mbInfo.getClassName());
      
      String args = this.operationParameters == null ? "null" : Arrays.toString(this.operationParameters);
      String paramTypes = this.operationParameterTypes == null ? "null" : Arrays.toString(this.operationParameterTypes);
      this._log.info(UtilsPack.join(new String[] { "Invoking ", this.operationName, " with ", args, " of types ", paramTypes }));
      Object[] opParams = this.operationParameters;
      String[] opParamTypes = this.operationParameterTypes;
      // With no parameters, empty arrays are passed and any declared types are ignored; otherwise
      // checkTypes replaces the values with converted ones, for example "42" declared as "int"
      // becomes an Integer.
      if (operationParameters == null) {
        opParams = new Object[0];
        opParamTypes = new String[0];
      } else {
        opParams = checkTypes(opParams, opParamTypes);
      }
      try {
        // MBeanException and ReflectionException carry the operation's own exception, whose
        // message is surfaced; other exceptions here reach the outer catch.
        this.returnObject = jf.invoke(mbsc, mbean, this.operationName, opParams, opParamTypes);
      } catch (MBeanException ex) {
        String msg = "Exception thrown by the invoked operation: " + ex.getTargetException().getMessage();
        _log.error(msg, ex);
        return new BooleanResult(false, msg, ex);
      } catch (IOException ex) {
        String msg = "Connection cannot be made because of a communication problem: " + ex.getMessage();
        _log.error(msg, ex);
        return new BooleanResult(false, msg, ex);
      } catch (ReflectionException ex) {
        String msg = "Exception thrown by the invoked operation: " + ex.getTargetException().getMessage();
        _log.error(msg, ex);
        return new BooleanResult(false, msg, ex);
      } catch (InstanceNotFoundException ex) {
        String msg = "The MBean specified is not registered in the MBean server";
        _log.error("The MBean specified is not registered in the MBean server", ex);
        return new BooleanResult(false, "The MBean specified is not registered in the MBean server", ex);
      }
    } catch (Exception ex) {
      String msg = "Exception occurred: " + ex.getMessage();
      this._log.error(msg, ex);
      return new BooleanResult(false, msg, ex);
    }
    // Reached only after a successful invocation, because every failure path returns earlier.
    return createResult();
  }
  
  /**
   * Converts and validates each parameter against its declared type name, which is a primitive
   * name like "int" or a fully qualified class name. The result length follows the types array;
   * opParams must be at least that long. If a type class cannot be loaded, a warning is logged and
   * the value is passed on unchecked rather than failing.
   */
  private Object[] checkTypes(Object[] opParams, String[] opParamTypes)
    throws Exception
  {
    Object[] result = new Object[opParamTypes.length];
    for (int i = 0; i < opParamTypes.length; i++)
    {
      String paramType = opParamTypes[i];
      try
      {
        // Primitive names such as "int" must be resolved first because Class.forName cannot load
        // them; array names like "[I" also resolve here.
        Class clazz = getPrimitiveClass(paramType);
        if (clazz == null) {
          clazz = Class.forName(paramType);
        }
        Object value = opParams[i];
        // A String converts only when the target is a wrapper or primitive that
        // getObjectFromString handles; for other types it returns null and the original string is
        // kept, which then usually fails the assignability check.
        if ((value instanceof String) && (!clazz.equals(String.class)))
        {
          Object newValue = getObjectFromString((String)value, clazz);
          if (newValue != null) {
            value = newValue;
          }
        }
        // Example: declared type "int" and value "42" become Integer 42, and
        // isAssignable(int.class, Integer.class) passes through the wrapper map. There is no
        // widening, so an Integer declared as "long" is rejected, and a null element throws from
        // getClass.
        if (!isAssignable(clazz, value.getClass())) {
          throw new Exception("Parameter at index " + i + " can not be casted to " + paramType);
        }
        result[i] = value;
      }
      catch (ClassNotFoundException e) {
        this._log.warn("Could not check parameter at index " + i, e);
        result[i] = opParams[i];
      }
    }
    return result;
  }
  
  /**
   * Builds a lookup from Class.getName keys, e.g. "long" to long.class or "[B" to byte[].class, on
   * every call; any other name, including "int[]", returns null so the caller tries Class.forName.
   */
  private Class getPrimitiveClass(String s)
  {
    Map<String, Class> primitiveTypeNameMap = new HashMap(16);
    Set<Class> primitiveTypeNames = new HashSet(16);
    primitiveTypeNames.addAll(Arrays.asList(new Class[] { Boolean.TYPE, Byte.TYPE, Character.TYPE, Double.TYPE, Float.TYPE, Integer.TYPE, Long.TYPE, Short.TYPE, boolean[].class, byte[].class, char[].class, double[].class, float[].class, int[].class, long[].class, short[].class }));
    for (Class primitiveClass : primitiveTypeNames) {
      primitiveTypeNameMap.put(primitiveClass.getName(), primitiveClass);
    }
    return primitiveTypeNameMap.get(s);
  }
  
  /**
   * Treats each wrapper and its primitive as mutually assignable in both directions, e.g.
   * to=int.class and from=Integer.class is true through the second lookup; otherwise standard
   * reference assignability applies, and primitives only match themselves.
   */
  private boolean isAssignable(Class to, Class from)
  {
    Map<Class, Class> primitiveWrapperTypeMap = new HashMap(8);
    primitiveWrapperTypeMap.put(Boolean.class, Boolean.TYPE);
    primitiveWrapperTypeMap.put(Byte.class, Byte.TYPE);
    primitiveWrapperTypeMap.put(Character.class, Character.TYPE);
    primitiveWrapperTypeMap.put(Double.class, Double.TYPE);
    primitiveWrapperTypeMap.put(Float.class, Float.TYPE);
    primitiveWrapperTypeMap.put(Integer.class, Integer.TYPE);
    primitiveWrapperTypeMap.put(Long.class, Long.TYPE);
    primitiveWrapperTypeMap.put(Short.class, Short.TYPE);
    Class c = primitiveWrapperTypeMap.get(to);
    if ((c != null) && (c.equals(from))) {
      return true;
    }
    c = primitiveWrapperTypeMap.get(from);
    if ((c != null) && (c.equals(to))) {
      return true;
    }
    return to.isAssignableFrom(from);
  }
  
  /**
   * Returns null for any class that is not one of the eight primitives or their wrappers. Boolean
   * parsing never fails ("yes" gives false), and for Character only the first char is kept, so an
   * empty string throws StringIndexOutOfBoundsException, which is not wrapped.
   */
  public static Object getObjectFromString(String str, Class cls)
    throws Exception
  {
    Object value = null;
    try
    {
      if ((cls == Integer.class) || (cls == Integer.TYPE))
      {
        value = Integer.valueOf(Integer.parseInt(str));
      }
      else if ((cls == Long.class) || (cls == Long.TYPE))
      {
        value = Long.valueOf(Long.parseLong(str));
      }
      else if ((cls == Short.class) || (cls == Short.TYPE))
      {
        value = Short.valueOf(Short.parseShort(str));
      }
      else if ((cls == Double.class) || (cls == Double.TYPE))
      {
        value = Double.valueOf(Double.parseDouble(str));
      }
      else if ((cls == Float.class) || (cls == Float.TYPE))
      {
        value = Float.valueOf(Float.parseFloat(str));
      }
      else if ((cls == Boolean.class) || (cls == Boolean.TYPE))
      {
        value = Boolean.valueOf(Boolean.parseBoolean(str));
      }
      else if ((cls == Byte.class) || (cls == Byte.TYPE))
      {
        value = Byte.valueOf(Byte.parseByte(str));
      }
      else if ((cls == Character.class) || (cls == Character.TYPE))
      {
        value = Character.valueOf(str.charAt(0));
      }
    }
    catch (NumberFormatException e)
    {
      // Only number-format failures are rewrapped, so the message names the bad string and the
      // target class.
      throw new Exception("Exception caught while trying to convert string " + str + " to JMX parameter value" + cls, e);
    }
    return value;
  }
  
  /**
   * Success carries a fixed message; the invocation's return value is available only through
   * returnObject.
   */
  private Result createResult()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("JMX Operation was succesfully invoked");
    
    this._log.info(sb.toString());
    return new BooleanResult(true, sb.toString());
  }
  
  /**
   * Accepts Serializable elements, while the getter widens the array type to Object[].
   */
  public void setOperationParameters(Serializable[] jMXParameters)
  {
    this.operationParameters = jMXParameters;
  }
  
  public Object[] getOperationParameters()
  {
    return this.operationParameters;
  }
  
  public void setOperationParameterTypes(String[] jMXParameterTypes)
  {
    this.operationParameterTypes = jMXParameterTypes;
  }
  
  public String[] getOperationParameterTypes()
  {
    return this.operationParameterTypes;
  }
  
  public void setReturnObject(Object returnObject)
  {
    this.returnObject = returnObject;
  }
  
  public Object getReturnObject()
  {
    return this.returnObject;
  }
  
  /**
   * Assumes the operation returned an ObjectName; any other type throws ClassCastException, and a
   * null returnObject throws NullPointerException.
   */
  public String getReturnObjectAsString()
  {
    return ((ObjectName)this.returnObject).getCanonicalName();
  }
  
  public void setOperationName(String operationName)
  {
    this.operationName = operationName;
  }
  
  public String getOperationName()
  {
    return this.operationName;
  }
  
  public void setJMXName(String jMXname)
  {
    this.JMXName = jMXname;
  }
  
  public String getJMXName()
  {
    return this.JMXName;
  }
  
  public void setBaseDirPath(String baseDirPath)
  {
    this.baseDirPath = baseDirPath;
  }
  
  public String getBaseDirPath()
  {
    return this.baseDirPath;
  }
  
  public void setPort(Integer port)
  {
    this.port = port;
  }
  
  public Integer getPort()
  {
    return this.port;
  }
  
  public void setPassword(Password password)
  {
    this.password = password;
  }
  
  public Password getPassword()
  {
    return this.password;
  }
  
  public void setUsername(String username)
  {
    this.username = username;
  }
  
  public String getUsername()
  {
    return this.username;
  }
  
  public void setServerURL(String serverURL)
  {
    this.serverURL = serverURL;
  }
  
  public String getServerURL()
  {
    return this.serverURL;
  }
  
  public void setSSL(boolean hasSSL)
  {
    this.isSSL = hasSSL;
  }
  
  public boolean isSSL()
  {
    return this.isSSL;
  }
  
  public void setTrustStorePath(String trustStorePath)
  {
    this.trustStorePath = trustStorePath;
  }
  
  public String getTrustStorePath()
  {
    return this.trustStorePath;
  }
  
  public Password getKeystorePassword()
  {
    return this.keystorePassword;
  }
  
  public void setKeystorePassword(Password keystorePassword)
  {
    this.keystorePassword = keystorePassword;
  }
  
  public String getKeystorePath()
  {
    return this.keystorePath;
  }
  
  public void setKeystorePath(String keystorePath)
  {
    this.keystorePath = keystorePath;
  }
  
  public Password getTrustStorePassword()
  {
    return this.trustStorePassword;
  }
  
  public void setTrustStorePassword(Password trustStorePassword)
  {
    this.trustStorePassword = trustStorePassword;
  }
}
