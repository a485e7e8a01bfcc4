/*
 * Describes zones where in-app reporting is turned off. Each zone is a circle given by a center
 * and a radius in meters, and may also carry an account id. Each zone has its own dialog texts and
 * may have a web address to send the user to instead. The static instances are fixed zones.
 * checkLocation and checkAccount test a position or an account id against one zone.
 * showExcludedAlert builds the notice dialog from that zone's texts, shows it, and returns it.
 */
package com.dallador.zlepseme_cesko.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.dallador.zlepseme_cesko.ActivityBase;

public class ExcludedReportLocation {

    /**
     * Center of the zone. checkLocation reads only its latitude and longitude.
     */
    protected LatLng location;
    /**
     * Radius in meters, the same unit that Location.distanceTo returns. A point exactly on the
     * radius counts as inside.
     */
    protected float radius;
    /**
     * Fills the first %s placeholder of alertMessage.
     */
    protected String name;
    /**
     * Fills the second %s placeholder, with "" when null. A null or empty value leaves out the
     * redirect button.
     */
    protected String url;
    protected String alertTitle;
    protected String alertMessage;
    /**
     * Label of the negative button, which only closes the dialog.
     */
    protected String alertClose;
    /**
     * Label of the positive button. It is used only when url is non-empty, so zones without a url
     * never show it.
     */
    protected String alertRedirect;
    /**
     * Nullable. When null, checkAccount never matches, so such a zone is found only by position.
     */
    protected Integer accountId;

    /**
     * Stores every value as given, with no checks. alertMessage must not be null, because
     * showExcludedAlert calls toLowerCase on it.
     */
    public ExcludedReportLocation(LatLng location, float radius, String name, String url, String alertTitle, String alertMessage, String alertClose, String alertRedirect, Integer accountId) {
        this.location = location;
        this.radius = radius;
        this.name = name;
        this.url = url;
        this.alertTitle = alertTitle;
        this.alertMessage = alertMessage;
        this.alertClose = alertClose;
        this.alertRedirect = alertRedirect;
        this.accountId = accountId;
    }



    /**
     * The constants are public static and not final, so every caller shares one instance. Once
     * showExcludedAlert has formatted its message, the formatted text stays in the field. This
     * message has two %s placeholders, filled with name and then url.
     */
    public static ExcludedReportLocation mTrutnov = new ExcludedReportLocation(
            new LatLng(50.560556, 15.913056),
            5000f,
            "Trutnov",
            "https://hlaseni.tmapy.cz/#579025",
            "Přesměrování podnětu",
            "Dobrý den, děkujeme za Váš zájem zlepšovat město %s, které k hlášení závad používá systém od společnosti T-mapy. " +
                    "Pro nahlášení závady, prosím, klikněte na: %s. Děkujeme.",
            "Zavřít",
            "Přesměrovat",
            null);

    /**
     * Same two placeholders as above: the zone name, then the link.
     */
    public static ExcludedReportLocation mProstejov = new ExcludedReportLocation(
            new LatLng(49.469024, 17.113514),
            2720f,
            "Prostějov",
            "https://www.prostejov.eu/podnet",
            "Přesměrování podnětu",
            "Dobrý den, děkujeme za Váš zájem zlepšovat město %s. " +
                    "Pro nahlášení závady, prosím, klikněte na: %s. Děkujeme.",
            "Zavřít",
            "Přesměrovat",
            null);

    /**
     * The message has no placeholder, so it is shown as written. The non-empty url still adds a
     * redirect button.
     */
    public static ExcludedReportLocation mNovyJicin = new ExcludedReportLocation(
            new LatLng(49.591987, 18.014549),
            2455f,
            "Nový Jičín",
            "https://www.novyjicin.cz/nj-v-mobilu/",
            "Přesměrování podnětu",
            "Město Nový Jičín prostřednictvím aplikace Munipolis nepřijímá podněty pro hlášení závad. " +
            "Pro tuto agendu je již delší dobu využívána oficiální aplikace města, kde se takto nahlášené podněty dostanou k řešení. " +
            "Děkujeme za pochopení a omlouváme se vzniklé komplikace.",
            "Zavřít",
            "Přesměrovat",
            null);

    /**
     * No placeholder: the message already writes out the target page, and the url field drives the
     * button.
     */
    public static ExcludedReportLocation mPrahaKolovraty = new ExcludedReportLocation(
            new LatLng(50.010475, 14.627408),
            1500f,
            "Praha - Kolovraty",
            "https://zmenteto.cz/",
            "Přesměrování podnětu",
            "Chcete zadat podnět či připomínku? Klikněte na dlaždici Podněty a závady v této aplikaci nebo pokračujte přímo na stránku https://zmenteto.cz/.",
            "Zavřít",
            "Přesměrovat",
            null);

    public static ExcludedReportLocation mKolin = new ExcludedReportLocation(
            new LatLng(50.021390, 15.205967),
            2900f,
            "Kolín",
            "https://www.mukolin.cz/hlaseni-zavad/d-17906",
            "Přesměrování podnětu",
            "Hlášení závad je od 1.1.2023 zajišťováno prostřednictvím městské aplikace KOLÍN V MOBILU. Více informací naleznete na webových stránkách města Kolína.",
            "Zavřít",
            "Přesměrovat",
            null);

    /**
     * With url null only the close button appears, so the redirect label is never shown.
     */
    public static ExcludedReportLocation mLindlar = new ExcludedReportLocation(
            new LatLng(51.01862, 7.377993),
            2000,
            "Lindlar",
            null,
            "Beschwerde weiterleiten",
            "Leider ist es derzeit nicht möglich, Beschwerden oder Vorschläge in diesem Bereich einzureichen",
            "Schließen",
            "Weiterleiten auf",
            null);

    public static ExcludedReportLocation mWetter = new ExcludedReportLocation(
            new LatLng(51.384732, 7.385049),
            2000,
            "Wetter",
            null,
            "Beschwerde weiterleiten",
            "Diese Funktion ist für Ihre Gemeinde leider nicht verfügbar.",
            "Schließen",
            "Weiterleiten auf",
            null);

    public static ExcludedReportLocation mMunster = new ExcludedReportLocation(
            new LatLng(53.000963, 10.115257),
            9646,
            "Munster",
            null,
            "Beschwerde weiterleiten",
            "Diese Funktion ist für Ihre Gemeinde leider nicht verfügbar.",
            "Schließen",
            "Weiterleiten auf",
            null);

    /**
     * Carries an account id, so checkAccount can match this zone as well as checkLocation can.
     */
    public static ExcludedReportLocation mNidderau = new ExcludedReportLocation(
            new LatLng(50.241103, 8.898031),
            3760,
            "Nidderau",
            "https://www.nidderau.de/rathaus-service/rathaus-buergerservice/maengelmelder-anregungs-und-ereignismanagement-aem/",
            "Ihre Meldung wird weitergeleitet",
            "Vielen Dank für Ihre Anregungen und Verbesserungsvorschläge. Sie werden nun zum Mängelmelder weitergeleitet.",
            "Schließen",
            "Weiterleiten",
            17093);

    /**
     * With url null and an empty redirect label, the dialog shows only the title, the message and
     * a close button.
     */
    public static ExcludedReportLocation mHaiger = new ExcludedReportLocation(
            new LatLng(50.742021, 8.20394),
            3050,
            "Haiger",
            null,
            "Haiger",
            "Diese Funktion ist für Ihre Gemeinde nicht verfügbar.",
            "Schließen",
            "",
            17206);

    public static ExcludedReportLocation mMartin = new ExcludedReportLocation(
            new LatLng(49.066893333417376, 18.911933898925785),
            2750f,
            "Martin",
            "https://www.odkazprestarostu.sk/martin/pridat-podnet",
            "Presmerovanie podnetu",
            "Mesto využíva Odkaz pre starostu.",
            "Zavrieť",
            "Presmerovať",
            null);

    public static ExcludedReportLocation mTrnava = new ExcludedReportLocation(
            new LatLng(48.374713, 17.581355),
            3000f,
            "Martin",
            "https://www.odkazprestarostu.sk/trnava/pridat-podnet",
            "Presmerovanie podnetu",
            "Dobrý deň, podnety na zlepšenie Trnavy (týkajúce sa napr. čistoty mesta, dopravy, zelene a pod.) nám môžete nahlásiť prostredníctvom portálu Odkazprestarostu.sk. Ďakujeme.",
            "Zavrieť",
            "Presmerovať",
            null);

    /**
     * Has an account id and a placeholder-free message, so the text is shown unformatted.
     */
    public static ExcludedReportLocation mTrencin = new ExcludedReportLocation(
            new LatLng(48.906265, 18.042178),
            4250f,
            "Trenčín",
            "http://www.trencin.sk/oao",
            "Presmerovanie podnetu",
            "Dobrý deň, ďakujeme za nahlásenie podnetu cez Munipolis. " +
            "Na hlásenie podnetov používame výhradne sekciu „Otázky a odpovede“ " +
            "na webe mesta Trenčín. " +
            "Prosíme, nahláste podnet na webe mesta. " +
            "Sekcia hlásenia podnetov cez Munipolis bude čoskoro odstránená.",
            "Zavrieť",
            "Presmerovať",
            12673);

    /**
     * Builds, shows and returns the dialog, so the caller can keep a handle and dismiss it later.
     * The Context is also captured for the redirect click.
     */
    public AlertDialog showExcludedAlert(final Context context) {
        // The check runs on a lowercased copy, so an uppercase %S also passes, and String.format
        // then uppercases that argument. The result replaces the field, so later calls find no
        // placeholder and skip formatting. For example, "%s: %s" with name "A" and a null url
        // becomes "A: ".
        if (this.alertMessage.toLowerCase().contains("%s")) {
            this.alertMessage = String.format(this.alertMessage, this.name, this.url == null ? "" : this.url);
        }
        // The negative button is always added. Both buttons close the dialog, as AlertDialog
        // buttons do by default.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setTitle(this.alertTitle)
                .setMessage(this.alertMessage)
                .setNegativeButton(this.alertClose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Both null and empty url suppress the redirect button, because the browser call needs a
        // real address.
        if (this.url != null && !this.url.isEmpty()) {
            alertDialogBuilder.setPositiveButton(this.alertRedirect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The url here is the field of this instance, read when the button is clicked.
                    ActivityBase.openDeviceBrowserFor(context, url, true);
                }
            });
        }
        // create must come before show, and show runs before the dialog is returned, so the caller
        // always gets a dialog that is already visible.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Copies only latitude and longitude into fresh Location objects, so altitude, accuracy and
     * provider of currentLocation never affect the result. currentLocation must not be null.
     * Example: a radius of 2000 and a distance of 1999.5 gives true, and 2000.1 gives false.
     */
    public boolean checkLocation(Location currentLocation) {
        Location zoneLocation = new Location("gps");
        zoneLocation.setLatitude(this.location.latitude);
        zoneLocation.setLongitude(this.location.longitude);

        Location targetLocation = new Location("gps");
        targetLocation.setLatitude(currentLocation.getLatitude());
        targetLocation.setLongitude(currentLocation.getLongitude());

        // Compare distance
        float distance = zoneLocation.distanceTo(targetLocation);
        return distance <= this.radius;
    }

    public boolean checkAccount(int id) {
        // The null check must come first, because comparing an Integer with an int unboxes it, and
        // a null accountId would then throw a NullPointerException.
        return this.accountId != null && this.accountId == id;
    }
}
