/*
 * Registers and creates local implementation objects by delegating registration and lookup to
 * Factory, and builds instances reflectively, turning any instantiation failure into an unchecked
 * InternalErrorException.
 */
package iaik.cms;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

/**
 * This factory class is a subclass of Factory and used to create objects of local implementations.
 */
final class LocalFactory extends Factory {

  protected LocalFactory() { }

  protected void register(Class targetClass, Object id, Class implementationClass) { super.register(targetClass, id, implementationClass); }
  
  protected Object create(Class targetClass, Object id, boolean relaxedMatch) throws InstantiationException { return super.create(targetClass, id, relaxedMatch); }
  
  protected Object create(Class implementationClass) {
    // newInstance needs an accessible no-argument constructor; abstract or inaccessible classes
    // land in the catch blocks below, so callers never handle checked exceptions.
    try { return implementationClass.newInstance(); }
    catch (InstantiationException ex) { throw new InternalErrorException("Error creating local implementation!", ex); }
    catch (IllegalAccessException ex) { throw new InternalErrorException("Error creating local implementation!", ex); }     
  }

}
