/*
 * Pairs a key attribute object id with an optional attribute value, encoded as a SEQUENCE of the
 * id followed by the value when one is present. Decoding reads the id and, when exactly two
 * components exist, creates the value through a static registry keyed by object id. If the
 * registry cannot instantiate a class, it falls back to UnknownKeyAttribute. register and create
 * share that registry and the cached KeyAttribute class across all instances. Equality needs
 * matching ids and either two absent values or two equal values, while the hash uses only the id.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class OtherKeyAttribute implements ASN1Type {

    ObjectID keyAttributeID;
    KeyAttribute keyAttribute;

    /**
     * Loaded by name the first time register or create runs, then cached for later calls.
     */
    static Class keyAttributeClass;

    /**
     * The id comes from the attribute itself. A null attribute fails on the getKeyAttributeID call
     * before the id check is reached.
     */
    public OtherKeyAttribute(KeyAttribute keyAttribute) {
        this.keyAttribute = keyAttribute;
        this.keyAttributeID = keyAttribute.getKeyAttributeID();
        if (keyAttributeID == null) {
            throw new IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
        }
    }

    /**
     * Creates an id-only attribute, so the encoding carries no value component.
     */
    public OtherKeyAttribute(ObjectID keyAttrID) {
        if (keyAttrID == null) {
            throw new IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
        }
        this.keyAttributeID = keyAttrID;
    }

    public OtherKeyAttribute(ASN1Object asn1) throws CodingException {
        decode(asn1);
    }

    public OtherKeyAttribute() {
    }

    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(keyAttributeID);
        // The value component is left out when no attribute value is set.
        if (keyAttribute != null) {
            sequence.addComponent(keyAttribute.toASN1Object());
        }
        return sequence;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(keyAttributeID.getName() + "\n");
        if (keyAttribute != null) {
            buffer.append(keyAttribute);
        }
        return buffer.toString();
    }

    public ObjectID getKeyAttributeID() {
        return keyAttributeID;
    }

    public KeyAttribute getKeyAttribute() {
        return keyAttribute;
    }

    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            return true;
        }
        if (o instanceof OtherKeyAttribute) {
            OtherKeyAttribute other = (OtherKeyAttribute) o;
            if (keyAttributeID.equals(other.getKeyAttributeID())) {
                KeyAttribute otherAttr = other.getKeyAttribute();
                // Two absent values match. One absent value and one present value do not.
                if (keyAttribute != null && otherAttr != null) {
                    result = otherAttr.equals(keyAttribute);
                } else if (keyAttribute == null && otherAttr == null) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns a hash code for this OtherKeyAttribute, computed from its key attribute id.
     */
    public int hashCode() {
        // Equal objects always share an id, so hashing on the id alone agrees with equals.
        return keyAttributeID.hashCode();
    }

    public void decode(ASN1Object asn1Object) throws CodingException {
        int componentNum = 0;
        // Component 0 is cast to ObjectID, so any other ASN.1 type at that position throws
        // ClassCastException.
        keyAttributeID = (ObjectID) asn1Object.getComponentAt(componentNum++);
        if (keyAttributeID == null) {
            throw new CodingException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
        }
        // A value is decoded only with exactly two components. With one or three or more
        // components, keyAttribute keeps its previous value.
        if (asn1Object.countComponents() == 2) {
            try {
                keyAttribute = create(keyAttributeID);
                keyAttribute.decode(asn1Object.getComponentAt(componentNum++));
            } catch (InstantiationException ex) {
                // create throws before the index advances, so the fallback still reads component
                // 1. An unregistered id therefore decodes without failing.
                keyAttribute = new UnknownKeyAttribute(keyAttributeID);
                keyAttribute.decode(asn1Object.getComponentAt(componentNum++));
            }
        }
    }

    /////////////////////////////////
    // Object registry
    private static LocalFactory m_registry;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A class that cannot be found is raised as NoClassDefFoundError, an Error rather than
            // a checked exception.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    public static void register(ObjectID oid, Class implementationClass) {
        // Links the oid to an implementation class under the KeyAttribute category. Later create
        // calls for that oid use this class.
        m_registry.register((keyAttributeClass != null) ? keyAttributeClass : (keyAttributeClass = classForName("iaik.cms.KeyAttribute")), oid, implementationClass);
    }

    public static KeyAttribute create(ObjectID oid)
            throws InstantiationException {
        // Throws InstantiationException when the registry cannot produce an instance for the oid.
        // decode catches that and falls back.
        return (KeyAttribute) m_registry.create((keyAttributeClass != null) ? keyAttributeClass : (keyAttributeClass = classForName("iaik.cms.KeyAttribute")), oid, false);
    }

    static {
        // The registry exists before the first register or create call.
        m_registry = new LocalFactory();
    }
}
