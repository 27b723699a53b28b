package org.cyletix.igg3;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Answers every option pane the program shows with its first choice (or OK) and keeps its message.
 */
public class OptionPanes {

    /**
     * A Vector because the timer adds on the event thread while tests read from their own thread.
     */
    public static final List<String> messages = new Vector<String>();

    private static javax.swing.Timer timer;

    private static final Set<JOptionPane> seen = new HashSet<JOptionPane>();

    /** When set, panes with buttons are closed by their close box instead; answer() clears it. */
    public static volatile boolean close;

    public static synchronized void answer() {
        // Each call starts a fresh message list and turns close off.
        messages.clear();
        close = false;
        // Only one timer runs; later calls just reset the state.
        if (timer == null) {
            // A Swing timer, so panes are inspected and answered on the event thread.
            timer = new javax.swing.Timer(100, e -> {
                for (Window w : Window.getWindows()) {
                    // A pane shown by JOptionPane sits as the first component of its dialog.
                    if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        // answered from the second look on, once the box is fully shown
                        if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE && !seen.add(pane)) {
                            messages.add(pane.getMessage().toString());
                            if (close && pane.getOptions() != null) {
                                // Closing makes showOptionDialog return -1.
                                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                            } else {
                                // Input panes get their initial selection as the answer.
                                pane.setInputValue(pane.getInitialSelectionValue());
                                // Setting the value closes the dialog with the first option, or
                                // with OK when the pane has no options.
                                pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : JOptionPane.OK_OPTION);
                            }
                        }
                    }
                }
            });
            timer.start();
        }
    }

    /** Stops answering, so that later tests can answer the panes themselves. */
    public static synchronized void stop() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }
}
