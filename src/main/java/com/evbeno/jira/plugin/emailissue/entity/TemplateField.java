/*
 * Active Objects entity for one field attached to a Template, holding its key, a renderer string
 * and an integer order. Its template column backs Template.getTemplateFields.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface TemplateField extends Entity {
    public Template getTemplate();
    public void setTemplate(Template template);

    @StringLength(450)
    public String getFieldKey();
    public void setFieldKey(String fieldKey);

    @StringLength(StringLength.UNLIMITED)
    public String getRenderer();
    public void setRenderer(String renderer);

    public int getOrder();
    public void setOrder(int order);
}
