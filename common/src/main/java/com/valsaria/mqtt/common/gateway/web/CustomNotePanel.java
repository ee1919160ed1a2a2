package com.valsaria.mqtt.common.gateway.web;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Shows a note above a configuration page; the note is HTML (it may hold a link) and is rendered unescaped.
 */
public class CustomNotePanel extends Panel
{

	private static final long serialVersionUID = 1L;

	public CustomNotePanel(String id, IModel<?> model)
	{
		super(id, model);
		add(new Label("note", model).setEscapeModelStrings(false));
	}

}
