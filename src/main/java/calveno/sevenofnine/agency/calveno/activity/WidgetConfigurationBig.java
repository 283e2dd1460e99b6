/*
 * Selects widget type 2 for the configuration screen it extends.
 */
package calveno.sevenofnine.agency.calveno.activity;

public class WidgetConfigurationBig extends WidgetConfigurationActivity{

    @Override
    public int getWidgetType() {
        return 2;
    }
}
