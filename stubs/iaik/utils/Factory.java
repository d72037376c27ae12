// Stand-in for the maker's (IAIK) class iaik.utils.Factory,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * A registry that maps (target class, id) pairs to implementation classes
 * and creates instances of them through their no-arg constructor.
 */
public class Factory {

  /** target class -> (id -> implementation class) */
  private Hashtable registry = new Hashtable();

  /**
   * Creates an empty Factory.
   */
  protected Factory() {
  }

  /**
   * Registers an implementation class for the given target class and id.
   * A later registration for the same pair replaces the earlier one.
   *
   * @param targetClass the class (or interface) the implementation stands for
   * @param id the identifier, e.g. an ObjectID
   * @param implementationClass the class to instantiate for this pair
   */
  protected void register(Class targetClass, Object id, Class implementationClass) {
    synchronized (registry) {
      Hashtable ids = (Hashtable)registry.get(targetClass);
      if (ids == null) {
        ids = new Hashtable();
        registry.put(targetClass, ids);
      }
      ids.put(id, implementationClass);
    }
  }

  /**
   * Creates a new instance of the class registered for the given target
   * class and id, using its no-arg constructor (which need not be public).
   *
   * @param targetClass the target class
   * @param id the identifier
   * @param relaxedMatch if false only a registration for exactly targetClass
   *        counts; if true, registrations for its superclasses and interfaces
   *        are searched too
   * @return the new instance
   * @exception InstantiationException if nothing is registered or the
   *            instance cannot be created
   */
  protected Object create(Class targetClass, Object id, boolean relaxedMatch)
      throws InstantiationException {
    Class impl = lookup(targetClass, id, relaxedMatch);
    if (impl == null) {
      throw new InstantiationException("No implementation registered for " + id
          + " (" + (targetClass == null ? null : targetClass.getName()) + ")");
    }
    try {
      Constructor c = impl.getDeclaredConstructor(new Class[0]);
      c.setAccessible(true);
      return c.newInstance(new Object[0]);
    } catch (InvocationTargetException ex) {
      throw instantiationError(impl, ex.getTargetException());
    } catch (Exception ex) {
      throw instantiationError(impl, ex);
    }
  }

  /**
   * Finds the implementation class for the given pair.
   */
  private Class lookup(Class targetClass, Object id, boolean relaxedMatch) {
    if (targetClass == null || id == null) {
      return null;
    }
    Class impl = lookupExact(targetClass, id);
    if (impl != null || !relaxedMatch) {
      return impl;
    }
    Class[] interfaces = targetClass.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      impl = lookup(interfaces[i], id, true);
      if (impl != null) {
        return impl;
      }
    }
    return lookup(targetClass.getSuperclass(), id, true);
  }

  /**
   * Finds the implementation class registered for exactly this pair.
   */
  private Class lookupExact(Class targetClass, Object id) {
    synchronized (registry) {
      Hashtable ids = (Hashtable)registry.get(targetClass);
      return ids == null ? null : (Class)ids.get(id);
    }
  }

  /**
   * Builds an InstantiationException with the given cause.
   */
  private static InstantiationException instantiationError(Class impl, Throwable cause) {
    InstantiationException ex = new InstantiationException("Cannot create instance of "
        + impl.getName() + ": " + cause);
    ex.initCause(cause);
    return ex;
  }
}
