// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field with a message below it, showing what {@link #validate(String)} finds wrong with the text.
 */
public abstract class ValidatedTextField extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JTextField field;
    private final JLabel message = new JLabel();

    public ValidatedTextField(JTextField field) {
        super(new BorderLayout());
        this.field = field;
        message.setForeground(Color.RED);
        add(field, BorderLayout.CENTER);
        add(message, BorderLayout.SOUTH);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                showMessage();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                showMessage();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                showMessage();
            }
        });
    }

    public JTextField getField() {
        return field;
    }

    /** What is wrong with the text, or null when it is valid. */
    protected abstract String validate(String text);

    private void showMessage() {
        String error = validate(field.getText());
        message.setText(error == null ? "" : error);
    }
}
