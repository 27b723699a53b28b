package org.cyletix.igg3.gui;

import org.cyletix.igg3.GlobalVariables;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class IGG3App extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        GlobalVariables.currentApplication = this;
        GlobalVariables.mainView = new IGG3View(this);
        show(GlobalVariables.mainView);
    }

    /**
     * This method is to initialize the specified window by injecting resources. The dialogs are all
     * named "Form", so each is renamed after its class to keep its own saved session state.
     */
    @Override
    protected void configureWindow(java.awt.Window root) {
        // Without the rename, all dialogs share one name and so overwrite one another's saved size
        // and position.
        if (root instanceof javax.swing.JDialog) {
            root.setName(root.getClass().getSimpleName());
        }
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of IGG3App
     */
    public static IGG3App getApplication() {
        return Application.getInstance(IGG3App.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(IGG3App.class, args);
    }
}
