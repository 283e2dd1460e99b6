/*
 * Selects widget type 4 for the configuration screen it extends.
 */
package calveno.sevenofnine.agency.calveno.activity;

public class WidgetConfiguration5x2 extends WidgetConfigurationActivity{

    @Override
    public int getWidgetType() {
        return 4;
    }
}
