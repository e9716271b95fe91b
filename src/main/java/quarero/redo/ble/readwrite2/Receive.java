/*
 * Pairs a Date with a text content; both fields are public.
 */
package quarero.redo.ble.readwrite2;

import java.util.Date;

public class Receive {
    public Date date;
    public String content;
}
