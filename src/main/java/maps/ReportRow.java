package maps;

import android.app.Activity;

import java.util.Locale;

import geo.LatLng;
import task.ReportTaskRunner;
import util.StringUtils;

/**
 * Builds a places document (KML): one placemark per place, with its name, its address and the
 * area from its south-west to its north-east corner.
 */
public class ReportRow {
    private StringBuilder places;
    private int count;

    public ReportRow() {
    }

    /**
     * Starts an empty document. False when the export can't be written now (a storage permission
     * is being asked for), and then nothing is exported.
     */
    public boolean begin(ReportTaskRunner.ReportCallback callback, Activity activity) {
        places = new StringBuilder();
        count = 0;
        return ReportTaskRunner.resolveCallback(callback).prepare(activity, callback);
    }

    /**
     * A place with no location (both corners at 0,0) is left out.
     */
    public void addPlace(String name, String street, String city, LatLng southWest, LatLng northEast) {
        if (isUnset(southWest) && isUnset(northEast)) {
            return;
        }
        places.append("<Placemark><name>").append(escape(name)).append("</name>");
        places.append("<address>").append(escape(join(street, city))).append("</address>");
        places.append("<MultiGeometry><Point><coordinates>")
                .append(point((southWest.latitude + northEast.latitude) / 2, (southWest.longitude + northEast.longitude) / 2))
                .append("</coordinates></Point>");
        if (southWest.latitude != northEast.latitude || southWest.longitude != northEast.longitude) {
            places.append("<Polygon><outerBoundaryIs><LinearRing><coordinates>")
                    .append(point(southWest.latitude, southWest.longitude)).append(' ')
                    .append(point(northEast.latitude, southWest.longitude)).append(' ')
                    .append(point(northEast.latitude, northEast.longitude)).append(' ')
                    .append(point(southWest.latitude, northEast.longitude)).append(' ')
                    .append(point(southWest.latitude, southWest.longitude))
                    .append("</coordinates></LinearRing></outerBoundaryIs></Polygon>");
        }
        places.append("</MultiGeometry></Placemark>\n");
        count++;
    }

    public boolean hasPlaces() {
        return count > 0;
    }

    public String getContent() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
                + places + "</Document></kml>\n";
    }

    public void release() {
        places = null;
        count = 0;
    }

    private static boolean isUnset(LatLng point) {
        return point.latitude == 0 && point.longitude == 0;
    }

    // KML writes longitude first
    private static String point(double latitude, double longitude) {
        return String.format(Locale.US, "%.6f,%.6f", longitude, latitude);
    }

    private static String join(String street, String city) {
        boolean hasStreet = !StringUtils.isBlank(street);
        boolean hasCity = !StringUtils.isBlank(city);
        return hasStreet && hasCity ? street.trim() + ", " + city.trim() : hasStreet ? street.trim() : hasCity ? city.trim() : "";
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
