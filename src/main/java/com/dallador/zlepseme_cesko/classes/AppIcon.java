/*
 * Switches the launcher icon by enabling one manifest component and disabling the others. getIcons
 * maps integer codes to fully qualified component names, getIcon resolves a code to one of those
 * names or falls back to getDefaultIcon, and changeIcon applies the choice through PackageManager.
 * changeIcon first asks isComponentEnabled whether the target is already on, and stops there if it
 * is, so repeated calls with the same name change nothing. Otherwise the default component and
 * every mapped component are written, so that a target that is the default or a mapped name ends
 * up as the only one enabled. Component names are paired with the app's own package name, read at
 * run time.
 */
package com.dallador.zlepseme_cesko.classes;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Změna ikony aplikace
 */
public class AppIcon {
    public static String icon = null;

    /**
     * Builds a new map on every call, so a caller can change the returned map without affecting
     * later calls. Keys are the codes getIcon receives and values are component class names. Each
     * put uses a distinct key, so no entry overwrites another. The name from getDefaultIcon is not
     * among the values, which is why changeIcon sets that component separately.
     */
    public static HashMap<Integer, String> getIcons() {
        HashMap<Integer, String> icons = new HashMap<>();
        icons.put(10696, "com.dallador.zlepseme_cesko.AppIconAuNeukirchen");
        icons.put(32, "com.dallador.zlepseme_cesko.AppIconCzKlasterecNadOhri");
        icons.put(50, "com.dallador.zlepseme_cesko.AppIconCzCeskaTrebova");
        icons.put(150, "com.dallador.zlepseme_cesko.AppIconCzLitomerice");
        icons.put(452, "com.dallador.zlepseme_cesko.AppIconCzUstiNadLabemNestemice");
        icons.put(454, "com.dallador.zlepseme_cesko.AppIconCzUstiNadLabemStrekov");
        icons.put(458, "com.dallador.zlepseme_cesko.AppIconCzHavirov");
        icons.put(460, "com.dallador.zlepseme_cesko.AppIconCzHradecKralove");
        icons.put(466, "com.dallador.zlepseme_cesko.AppIconCzKarvina");
        icons.put(482, "com.dallador.zlepseme_cesko.AppIconCzUstiNadLabem");
        icons.put(520, "com.dallador.zlepseme_cesko.AppIconCzBeroun");
        icons.put(570, "com.dallador.zlepseme_cesko.AppIconCzCvikov");
        icons.put(726, "com.dallador.zlepseme_cesko.AppIconCzLouny");
        icons.put(794, "com.dallador.zlepseme_cesko.AppIconCzNachod");
        icons.put(974, "com.dallador.zlepseme_cesko.AppIconCzVolyne");
        icons.put(978, "com.dallador.zlepseme_cesko.AppIconCzVracov");
        icons.put(1002, "com.dallador.zlepseme_cesko.AppIconCzUstiNOrlici");
        icons.put(1024, "com.dallador.zlepseme_cesko.AppIconCzCeskyTesin");
        icons.put(1790, "com.dallador.zlepseme_cesko.AppIconCzPruhonice");
        icons.put(2122, "com.dallador.zlepseme_cesko.AppIconCzVcelna");
        icons.put(2294, "com.dallador.zlepseme_cesko.AppIconCzMost");
        icons.put(2314, "com.dallador.zlepseme_cesko.AppIconCzUstiNadLabemMesto");
        icons.put(2484, "com.dallador.zlepseme_cesko.AppIconCzPraha3");
        icons.put(4187, "com.dallador.zlepseme_cesko.AppIconCzPrestice");
        icons.put(4295, "com.dallador.zlepseme_cesko.AppIconCzSvatoboriceMistrin");
        icons.put(4890, "com.dallador.zlepseme_cesko.AppIconCzSaratice");
        icons.put(5499, "com.dallador.zlepseme_cesko.AppIconCzNovaVes_uNMnM");
        icons.put(8341, "com.dallador.zlepseme_cesko.AppIconCzSpindleruvMlyn");
        icons.put(34335, "com.dallador.zlepseme_cesko.AppIconCzPlzen");
        icons.put(34424, "com.dallador.zlepseme_cesko.AppIconCzJihomoravskyKraj");
        icons.put(37316, "com.dallador.zlepseme_cesko.AppIconCzUstiNadLabemSeverniTerasa");
        icons.put(9235, "com.dallador.zlepseme_cesko.AppIconDeBannewitz");
        icons.put(9949, "com.dallador.zlepseme_cesko.AppIconDeGeyer");
        icons.put(10027, "com.dallador.zlepseme_cesko.AppIconDeGrosruckerswalde");
        icons.put(10037, "com.dallador.zlepseme_cesko.AppIconDeGrenhainBeierfeld");
        icons.put(10727, "com.dallador.zlepseme_cesko.AppIconDeNiederdorf");
        icons.put(11420, "com.dallador.zlepseme_cesko.AppIconDeTorgau");
        icons.put(11434, "com.dallador.zlepseme_cesko.AppIconDeTreuen");
        icons.put(11654, "com.dallador.zlepseme_cesko.AppIconDeStadtWilsdruff");
        icons.put(14975, "com.dallador.zlepseme_cesko.AppIconDeStockelsdorf");
        icons.put(20701, "com.dallador.zlepseme_cesko.AppIconDeMeersburg");
        icons.put(20865, "com.dallador.zlepseme_cesko.AppIconDeHeideblick");
        icons.put(21047, "com.dallador.zlepseme_cesko.AppIconDeFurstenwaldeSpreeStad");
        icons.put(22092, "com.dallador.zlepseme_cesko.AppIconDeSeegebietMansfelderLand");
        icons.put(34247, "com.dallador.zlepseme_cesko.AppIconDeSamtgemeindeBoldeckerLand");
        icons.put(31140, "com.dallador.zlepseme_cesko.AppIconHuBaja");
        icons.put(31831, "com.dallador.zlepseme_cesko.AppIconHuFot");
        icons.put(31955, "com.dallador.zlepseme_cesko.AppIconHuGyor");
        icons.put(32277, "com.dallador.zlepseme_cesko.AppIconHuKecskemet");
        icons.put(32081, "com.dallador.zlepseme_cesko.AppIconHuHodmezovasarhely");
        icons.put(32788, "com.dallador.zlepseme_cesko.AppIconHuMonor");
        icons.put(33385, "com.dallador.zlepseme_cesko.AppIconHuSalgotarjan");
        icons.put(4193, "com.dallador.zlepseme_cesko.AppIconOrgKoprivnice");
        icons.put(30940, "com.dallador.zlepseme_cesko.AppIconOrgVaseFirma");
        icons.put(30987, "com.dallador.zlepseme_cesko.AppIconOrgDrylockTechnologies");
        icons.put(31002, "com.dallador.zlepseme_cesko.AppIconOrgKlubZamestnavatelu");
        icons.put(34257, "com.dallador.zlepseme_cesko.AppIconOrgHRMeziRadky");
        icons.put(34372, "com.dallador.zlepseme_cesko.AppIconOrg2JCP");
        icons.put(34313, "com.dallador.zlepseme_cesko.AppIconOrgTeleflex");
        icons.put(34350, "com.dallador.zlepseme_cesko.AppIconOrgCEELogistics");
        icons.put(34359, "com.dallador.zlepseme_cesko.AppIconOrgHortimGroup");
        icons.put(34375, "com.dallador.zlepseme_cesko.AppIconOrgCEEDrivers");
        icons.put(34391, "com.dallador.zlepseme_cesko.AppIconOrgTeamBha");
        icons.put(34301, "com.dallador.zlepseme_cesko.AppIconOrgSlovackaFruta");
        icons.put(34344, "com.dallador.zlepseme_cesko.AppIconOrgCSCargo");
        icons.put(34371, "com.dallador.zlepseme_cesko.AppIconOrgEurotalc");
        icons.put(34384, "com.dallador.zlepseme_cesko.AppIconOrgHartmannRico");
        icons.put(34392, "com.dallador.zlepseme_cesko.AppIconOrgAramark");
        icons.put(34421, "com.dallador.zlepseme_cesko.AppIconOrgWestfaliaMetal");
        icons.put(34432, "com.dallador.zlepseme_cesko.AppIconOrgLazne1897");
        icons.put(34438, "com.dallador.zlepseme_cesko.AppIconOrgWitzenmann");
        icons.put(34441, "com.dallador.zlepseme_cesko.AppIconOrgMendelFestival");
        icons.put(34444, "com.dallador.zlepseme_cesko.AppIconOrgCSCargoSk");
        icons.put(34456, "com.dallador.zlepseme_cesko.AppIconOrgFkNovyJicin");
        icons.put(34462, "com.dallador.zlepseme_cesko.AppIconOrgHansaFlex");
        icons.put(34471, "com.dallador.zlepseme_cesko.AppIconOrgIzotop");
        icons.put(37304, "com.dallador.zlepseme_cesko.AppIconOrgNevinneHR");
        icons.put(37308, "com.dallador.zlepseme_cesko.AppIconOrgTedom");
        icons.put(37313, "com.dallador.zlepseme_cesko.AppIconOrgAvatarsTeam");
        icons.put(37318, "com.dallador.zlepseme_cesko.AppIconOrgLiberskeLahudky");
        icons.put(37319, "com.dallador.zlepseme_cesko.AppIconOrgNemocniceStrakonice");
        icons.put(37327, "com.dallador.zlepseme_cesko.AppIconOrgZamas");
        icons.put(37329, "com.dallador.zlepseme_cesko.AppIconOrgGce");
        icons.put(37335, "com.dallador.zlepseme_cesko.AppIconOrgBalikovna");
        icons.put(37341, "com.dallador.zlepseme_cesko.AppIconOrgBiegunCafe");
        icons.put(37345, "com.dallador.zlepseme_cesko.AppIconOrgRaba");
        icons.put(37347, "com.dallador.zlepseme_cesko.AppIconOrgVOP");
        icons.put(37359, "com.dallador.zlepseme_cesko.AppIconOrgCeramtec");
        icons.put(4706, "com.dallador.zlepseme_cesko.AppIconSkTopolcany");
        icons.put(12616, "com.dallador.zlepseme_cesko.AppIconSkSliac");
        icons.put(12728, "com.dallador.zlepseme_cesko.AppIconSkPodunajskeBiskupice");
        icons.put(14059, "com.dallador.zlepseme_cesko.AppIconSkPoprad");
        return icons;
    }

    /**
     * Returns the mapped name for a known code and the default name for null or any unmapped code.
     * For example, 482 gives the ...AppIconCzUstiNadLabem name, while null or 1 gives ...AppIcon.
     */
    public static String getIcon(Integer operatorCode) {
        HashMap<Integer, String> icons = AppIcon.getIcons();

        if (operatorCode != null && icons.containsKey(operatorCode)) {
            return icons.get(operatorCode);
        }

        return AppIcon.getDefaultIcon();
    }

    public static void changeIcon(String to, Context context) {
        // A null target is ignored and every component keeps its current state.
        if (to == null) return;

        String defaultIcon = AppIcon.getDefaultIcon();
        String oldIcon;
        int stateToSet;
        PackageManager p = context.getPackageManager();

        try {
            // Only this lookup can throw NameNotFoundException in the try block, and it runs
            // before any component state is written.
            PackageInfo i = p.getPackageInfo(context.getPackageName(), 0);
            // The early return leaves the states of all other components exactly as it found them.
            if (isComponentEnabled(p, i.packageName, to)) {
                return;
            }

            oldIcon = defaultIcon;
            // The default component is disabled unless it is itself the target.
            // changeIcon(getDefaultIcon(), context) enables it, and any mapped name disables it.
            stateToSet = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

            if (defaultIcon.equals(to)) {
                stateToSet = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }

            // DONT_KILL_APP asks the system to apply the new state without stopping the running
            // app process.
            p.setComponentEnabledSetting(new ComponentName(i.packageName, oldIcon), stateToSet, PackageManager.DONT_KILL_APP);

            HashMap<Integer, String> icons = AppIcon.getIcons();
            // Every mapped component is written, and it is enabled only when its name equals the
            // target by string comparison. HashMap iteration order is unspecified, so the order of
            // these writes is too. For example, with the target set to the name for code 482, that
            // component is enabled and every other mapped one, plus the default above, is
            // disabled.
            for (String entry : icons.values()) {
                int newState = entry.equals(to) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                p.setComponentEnabledSetting(new ComponentName(i.packageName, entry), newState, PackageManager.DONT_KILL_APP);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stack trace is printed and the method returns with no states changed.
            e.printStackTrace();
        }
    }

    /**
     * Reports whether a component counts as enabled. An explicit ENABLED or DISABLED setting
     * decides directly. Any other setting, such as the default state, falls back to the manifest
     * value from ComponentInfo.isEnabled.
     */
    private static boolean isComponentEnabled(PackageManager packageManger, String pkg, String cls) {
        boolean enabled = false;

        int enabledSetting = packageManger.getComponentEnabledSetting(new ComponentName(pkg, cls));
        switch (enabledSetting) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                enabled = true;
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                break;
            default:
                try {
                    // GET_DISABLED_COMPONENTS makes disabled components appear in the returned
                    // arrays, so a disabled entry is found and reports false rather than being
                    // absent.
                    PackageInfo packageInfo = packageManger.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_DISABLED_COMPONENTS);
                    ArrayList<ComponentInfo> componentInfos = new ArrayList<>();
                    // Each array is null when the package declares no component of that kind,
                    // hence the guards.
                    if (packageInfo.activities != null) Collections.addAll(componentInfos, packageInfo.activities);
                    if (packageInfo.services != null) Collections.addAll(componentInfos, packageInfo.services);
                    if (packageInfo.providers != null) Collections.addAll(componentInfos, packageInfo.providers);

                    // The first component whose name equals cls decides the result; if none
                    // matches, enabled stays false.
                    for (ComponentInfo componentInfo : componentInfos) {
                        if (componentInfo.name.equals(cls)) {
                            enabled = componentInfo.isEnabled();
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, the result stays false.
                    e.printStackTrace();
                }
                break;
        }
        return enabled;
    }

    /**
     * Name of the base launcher component. changeIcon enables it only when asked for this exact
     * string and disables it for any other target.
     */
    public static String getDefaultIcon() {
        return "com.dallador.zlepseme_cesko.AppIcon";
    }
}
