/*
 * Stand-in for the QMUI library's dialog action (its short names as the app calls them), which no
 * registry here serves.
 */
package d.g.a.l.e;

public class c_2 {

    /**
     * Told when a dialog action is tapped.
     */
    public interface b_2 {
        void a(d.g.a.l.e.b_2 dialog, int which);
    }
}
