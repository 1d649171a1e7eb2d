package com.example;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.Route;

/**
 * A Flow view asking for a name and greeting the user with a notification.
 */
@Route("hello")
public class HelloWorldView extends VerticalLayout {

    public HelloWorldView() {
        TextField name = new TextField("Your name");
        Button sayHello = new Button("Say hello", event -> Notification.show("Hello " + name.getValue()));
        add(name, sayHello);
    }
}
