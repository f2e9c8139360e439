/*
 * Calendar widget that returns the scope "mio" from alcance.
 */
package es.evmebex.equipo;

/** Widget de calendario con alcance propio. */
public class WidgetMio extends WidgetCalendario {
    @Override
    protected String alcance() {
        return "mio";
    }
}
