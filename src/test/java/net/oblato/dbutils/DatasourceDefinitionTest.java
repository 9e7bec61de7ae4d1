/*
 * Checks that datasource definitions are found by name, with null returned for an unknown or null
 * name. It also checks that the product list is a fresh list on each call.
 */
package net.oblato.dbutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class DatasourceDefinitionTest {

    @Test
    void findsDefinitionByDsName() {
        assertSame(DatasourceDefinition.MDES_TMS, DatasourceDefinition.get("mdestms"));
        assertEquals("mdestms", DatasourceDefinition.MDES_TMS.getDsName());
        assertNull(DatasourceDefinition.get("nosuch"));
        assertNull(DatasourceDefinition.get(null));
    }

    @Test
    void listsProductsWithWebsiteInANewList() {
        List<String> products = DatasourceDefinition.getProductsWithWebsite();
        assertEquals(14, products.size());
        assertEquals("activecashcardpremium", products.get(0));
        // Clearing the returned list leaves the next call's result at 14, so the caller may change
        // what it gets.
        products.clear();
        assertEquals(14, DatasourceDefinition.getProductsWithWebsite().size());
    }
}
