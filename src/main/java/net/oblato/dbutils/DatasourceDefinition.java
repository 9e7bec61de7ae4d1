/*
 * Lists the known datasources, each tied to the lowercase name used to fetch a connection, and
 * offers lookup from that name back to the constant. A static map built once when the enum loads
 * serves get, and getProductsWithWebsite returns the names of a fixed subset of constants.
 */
package net.oblato.dbutils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public enum DatasourceDefinition {

    /**
     * Each constant's argument becomes its dsName, the string DbHelper passes on when a connection
     * is requested for the constant.
     */
    AAB_MC_DEBIT("aabmcdebit"),
    AAB_MC_DEBIT_BUSINESS("aabmcdebitbusiness"),
    AAB_MC_PREMIUM("aabmcpremium"),

    ACS("acs"),
    ACTIVECASHCARD("activecashcard"),
    ACTIVECASHCARDPREMIUM("activecashcardpremium"),
    ANALYSIS("analysis"),
    AUTHPLATFORM("authplatform"),
    B2BCARD("b2bcard"),
    B2BCARDPREPAIDDB("b2bcardprepaiddb"),
    CARDBYSMS("cardbysms"),
    CARDDUO("cardduo"),
    CINECASHCARD("cinecashcard"),
    CONFIG("config"),
    CUBA_RESEARCH("cuba_research"),
    FALCARD("falcard"),
    FIDOREUR("fidoreur"),
    FIDORCOMBO("fidorcombo"),
    FIDORCOMBOFRANCE("fidorcombofrance"),
    FIDORCOMBOONEY("fidorcombooney"),
    FIDORCORPORATE("fidorcorporate"),
    FIDORDMCO2("fidordmco2"),
    FIDORDMCEUR("fidordmceur"),
    FIDORDMCGBP("fidordmcgbp"),
    FIDORDMCONEY("fidordmconey"),
    GLOBALMASTERCARDBUSINESS("globalmastercardbusiness"),
    GLOBALMASTERCARDPREMIUM("globalmastercardpremium"),
    GLOBALMASTERCARDSTARTER("globalmastercardstarter"),
    GLOBALMASTERCARDTRAVELLER("globalmastercardtraveller"),
    GUTKARTE("gutkarte"),
    HAFNERPREPAIDDB("hafnerprepaiddb"),
    HANDYTOPUP("handytopup"),
    KMS("kms"),
    LARUSCLUBCARD("larusclubcard"),
    MAJORCARD("majorcard"),
    MDES_TMS("mdestms"),
    MESSAGING("messaging"),
    MAXKARTE("maxkarte"),
    MEINEGIROKARTE("meinegirokarte"),
    MYGOLDCARD24("mygoldcard24"),
    MYPREPAID("myprepaid"),
    NETBANK("netbank"),
    NETBANK_MC_DEBIT("netbankmcdebit"),
    NETBANK_MC_DEBIT_BUSINESS("netbankmcdebitbusiness"),
    NETBANK_MC_PREMIUM("netbankmcpremium"),
    ONLINEKONTO("onlinekonto"),
    PARICARDLIFE("paricardlife"),
    PFREST("pfrest"),
    PROCESSING("processing"),
    RESOURCE("resource"),
    SUPPORTFRONTEND("supportfrontend"),
    SUPREMACARD("supremacard"),
    SWAK("swak"),
    THREEDSECURE("threedsecure"),
    TRSCARD("trscard"),
    VERICARD("vericard"),
    VIMPAY("vimpay"),
    VIMPAYCHAT("vimpaychat"),
    VIMPAYCONFIG("vimpayconfig"),
    VIVACASHCARD("vivacashcard"),
    WINDOWSLIVECARD("windowslivecard"),
    PHOENIX("phoenix"),

    RBA("rba"),
    CHECK24DMC("check24dmc"),
    CHECK24MAESTRO("check24maestro"),

    ISSUERAPI("issuerapi"),
    /**
     * The lone semicolon ends the constant list, so new constants can be added above it without
     * editing the line before.
     */
    ;

    // reverse map
    private static final Map<String, DatasourceDefinition> LOOKUP;

    static {
        LOOKUP = new HashMap<>();
        for (DatasourceDefinition def : DatasourceDefinition.values()) {
            // put replaces an existing key, so if two constants shared a name, get would return
            // only the later one.
            LOOKUP.put(def.dsName, def);
        }
    }

    private final String dsName;

    DatasourceDefinition(final String dsName) {
        this.dsName = dsName;
    }

    public static DatasourceDefinition get(final String dsName) {
        // Matching is exact and case sensitive: get("acs") returns ACS, while get("ACS") or an
        // unknown name returns null; a null argument also returns null because HashMap allows a
        // null key.
        return LOOKUP.get(dsName);
    }

    /**
     * These ds names got a front-end page assigned
     *
     * @return a list of ds names
     */
    public static List<String> getProductsWithWebsite() {
        // A new list is built on each call, so a caller may change it without affecting later
        // calls; the order follows the adds below.
        List<String> products = new LinkedList<>();
        products.add(ACTIVECASHCARDPREMIUM.getDsName());
        products.add(CARDDUO.getDsName());
        products.add(FALCARD.getDsName());
        products.add(GLOBALMASTERCARDBUSINESS.getDsName());
        products.add(GLOBALMASTERCARDPREMIUM.getDsName());
        products.add(GUTKARTE.getDsName());
        products.add(MAJORCARD.getDsName());
        products.add(MAXKARTE.getDsName());
        products.add(MEINEGIROKARTE.getDsName());
        products.add(MYPREPAID.getDsName());
        products.add(NETBANK.getDsName());
        products.add(ONLINEKONTO.getDsName());
        products.add(PARICARDLIFE.getDsName());
        products.add(SUPREMACARD.getDsName());

        return products;
    }

    /**
     * Returns the constructor's name, the same string used as the key in LOOKUP.
     */
    public String getDsName() {
        return dsName;
    }

}
