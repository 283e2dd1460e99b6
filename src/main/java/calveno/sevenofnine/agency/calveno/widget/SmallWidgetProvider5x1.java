/*
 * Widget provider that keeps every SmallWidgetProvider behaviour but reports type 3.
 */
package calveno.sevenofnine.agency.calveno.widget;

public class SmallWidgetProvider5x1 extends SmallWidgetProvider {
    @Override
    int getType() {
        return 3;
    }
}
