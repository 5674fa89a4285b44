/*
 * Declares the free-text attributes a model object carries (description, specification, comment
 * and custom data), each as a getter and setter pair, together with operations that copy or move
 * the object under a given parent.
 */
package com.obbebex.tessy.model.common.api;

public interface AttributedObject
{

    public String getDescription();
    
    public void setDescription(String description);
    
    public String getSpecification();
    
    public void setSpecification(String specification);
    
    public String getComment();
    
    public void setComment(String comment);
    
    public String getCustomData();
    
    public void setCustomData(String customData);

    public AttributedObject copyObject(AttributedObject parent);

    public void moveObject(AttributedObject parent);

}
