/*
 * Keeps one object's own properties and computes the properties it effectively has. The effective
 * view layers the owner's environment properties, then the parent's effective properties, then the
 * local ones, with later layers winning; every non-local entry is a copy marked inherited. Writes
 * go to the local map, and setting an inherited name stores an overwritten copy. Only local
 * properties are serialized, sorted by name.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.EnvironmentObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.PropertyObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.PropertyXMLEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertyObjectXMLEntityImpl implements PropertyObjectXMLEntity {

	private static final PropertyComparator<PropertyXMLEntity> fComparator = new PropertyComparator<PropertyXMLEntity>();

    /**
     * Local properties only; null means none, and removeProperty sets it back to null when the
     * last one goes, so toXML writes nothing.
     */
    private Map<String, PropertyXMLEntity>  fProperties = null;
    /**
     * Owner used to find the environment and parent; with null the view holds only local
     * properties.
     */
    private ITEObjectXMLEntity              fObject = null;

    PropertyObjectXMLEntityImpl(ITEObjectXMLEntity object) {
        fObject = object;
    }

    /**
     * Every element child becomes a property, whatever its tag, and a later one replaces an
     * earlier one of the same name; a null element leaves the map null.
     */
    PropertyObjectXMLEntityImpl(ITEObjectXMLEntity object, Element element) {
        fObject = object;
        if (element != null) {
            fProperties = new HashMap<String, PropertyXMLEntity>();
            NodeList list = element.getChildNodes();
            Node node;
            for (int i = 0, m = list.getLength(); i < m; ++i) {
                node = list.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                PropertyXMLEntity property = new PropertyXMLEntityImpl((Element)node);
                fProperties.put(property.getName(), property);
            }
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public List<PropertyXMLEntity> getProperties() {
    	// The effective view, inherited entries included, as a read-only list sorted by name.
    	List<PropertyXMLEntity> list = new ArrayList<PropertyXMLEntity>(getPropertyMap().values());
    	Collections.sort(list, fComparator);
        return Collections.unmodifiableList(list);
    }

    public PropertyXMLEntity getProperty(String name) {
        return getPropertyImpl(name);
    }

    public String getValue(String name) {
    	PropertyXMLEntity property = getProperty(name);
    	if (property == null) {
    		return  null;
    	}
        return property.getValue();
    }

    public PropertyXMLEntity putProperty(PropertyXMLEntity property) {
        String name = property.getName();

        if (fProperties == null) {
            fProperties = new HashMap<String, PropertyXMLEntity>();
        }
        // A local entry is replaced by the argument and returned. Otherwise an inherited entry is
        // stored as an overwritten copy that takes only the argument's value, dropping its type
        // and flags, and the inherited entry is returned. Otherwise the argument is stored and
        // null is returned.
        PropertyXMLEntity oldProperty = fProperties.get(name);
        if (oldProperty != null) {
            fProperties.put(name, property);
        } else {
            oldProperty = getPropertyMap().get(name);
            if (oldProperty != null) {
                fProperties.put(name, ((PropertyXMLEntityImpl)oldProperty).overwrite(property.getValue()));
            } else {
                fProperties.put(name, property);
            }
        }
        return oldProperty;
    }

    /**
     * The old value comes from the effective view and may be inherited; the stored property is a
     * STRING unless putProperty keeps an inherited type.
     */
    public String putValue(String name, String value) {
    	String oldValue = getValue(name);
    	PropertyXMLEntity property = new PropertyXMLEntityImpl(name, value);

    	putProperty(property);

    	return oldValue;
    }

    /**
     * Removes local entries only; afterwards an inherited property of the same name shows again
     * through getProperty.
     */
    public PropertyXMLEntity removeProperty(String name) {
        if (fProperties == null) {
            return null;
        }
        PropertyXMLEntity property = fProperties.get(name);
        if (property == null) {
            return null;
        }
        fProperties.remove(name);
        if (fProperties.size() == 0) {
            fProperties = null;
        }
        return property;
    }

    public PropertyXMLEntity removeProperty(PropertyXMLEntity property) {
    	return removeProperty(property.getName());
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private PropertyXMLEntity getPropertyImpl(String name) {
        return getPropertyMap().get(name);
    }

    private Map<String, PropertyXMLEntity> getPropertyMap() {
        String environmentName = null;
        if (fObject != null) {
            EnvironmentObjectXMLEntity environmentObject = fObject.getEnvironment();
            if (environmentObject != null) {
                environmentName = environmentObject.getName();
            }
        }
        return getPropertyMap(environmentName);
    }

    /**
     * Example: local {a}, parent {a, b}, environment {b, c} gives a from local, b from the parent
     * and c from the environment, the last two as inherited copies. Each call builds new maps and
     * copies, so changing a returned inherited property leaves its source unchanged.
     */
    Map<String, PropertyXMLEntity> getPropertyMap(String environmentName) {
        Map<String, PropertyXMLEntity> props = new HashMap<String, PropertyXMLEntity>();
        Map<String, PropertyXMLEntity> local = new HashMap<String, PropertyXMLEntity>();
        Map<String, PropertyXMLEntity> parent = new HashMap<String, PropertyXMLEntity>();
        Map<String, PropertyXMLEntity> stage = new HashMap<String, PropertyXMLEntity>();
        PropertyXMLEntity property;

        if (fProperties != null) {
        	local.putAll(fProperties);
        }

        if (fObject != null) {
            EnvironmentObjectXMLEntityImpl environmentObject = (EnvironmentObjectXMLEntityImpl) fObject.getEnvironment();
            if (environmentObject != null) {
                Map<String, PropertyXMLEntity> map = environmentObject.getPropertyMap(null);
                // When a different environment name is requested, the owner's environment is left
                // out, and any local property that it also defines is dropped from this result.
                if (environmentName == null || environmentObject.getName().equals(environmentName)) {
                    stage.putAll(map);
                } else {
                    for (PropertyXMLEntity entity : map.values()) {
                        local.remove(entity.getName());
                    }
                }
            }
            ITEObjectXMLEntityImpl parentObject = (ITEObjectXMLEntityImpl) fObject.getParent();
            if (parentObject != null) {
                Map<String, PropertyXMLEntity> map = parentObject.getPropertyMap(environmentName);
                if (map != null) {
                   parent.putAll(map);
                }
            }
        }

        for (PropertyXMLEntity entity : stage.values()) {
            property = ((PropertyXMLEntityImpl)entity).inherit();
            props.put(property.getName(), property);
        }
        for (PropertyXMLEntity entity : parent.values()) {
            property = ((PropertyXMLEntityImpl)entity).inherit();
            props.put(property.getName(), property);
        }

        props.putAll(local);

        return props;
    }

    /**
     * Returns null when there are no local properties; inherited entries are never written.
     */
    Element toXML(Document document) {
        Element element = null;
        if (fProperties != null) {
            element = document.createElement("properties");
            List<PropertyXMLEntity> list = new ArrayList<PropertyXMLEntity>(fProperties.values());
            Collections.sort(list, fComparator);
            for (PropertyXMLEntity property : list) {
                element.appendChild(((PropertyXMLEntityImpl)property).toXML(document));
            }
        }
        return element;
    }

    /**
     * Uses String.compareTo, so the order is case-sensitive: "Zeta" sorts before "alpha".
     */
    private static final class PropertyComparator<T extends PropertyXMLEntity> implements Comparator<T> {
    	public int compare(T property1, T property2) {
    		return property1.getName().compareTo(property2.getName());
    	}
    }
}
