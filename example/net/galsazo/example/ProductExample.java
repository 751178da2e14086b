/*
 * Command-line demo: it opens a client on the given URL and partition with user and password
 * sign-in, integrates two product maps under type code P, then fetches the records whose sku
 * starts with EX- and prints sku, label and typedId for each. The try-with-resources closes the
 * client when the block ends, whether normally or by an exception.
 */
package net.galsazo.example;

import java.util.Arrays;
import java.util.List;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.api.GeneralApi;
import net.galsazo.restapiclient.api.ProductApi;
import net.galsazo.restapiclient.criteria.FieldCriteria;
import net.galsazo.restapiclient.model.BaseMap;

/**
 * The library's example: stores two products in a partition and reads them back.
 * Usage: ProductExample url partition user password
 */
public class ProductExample {

    public static void main(String[] args) throws Exception {
        // args must hold url, partition, user and password in that order; fewer than four values
        // throw ArrayIndexOutOfBoundsException before any request is sent.
        try (PfxClient client = new PfxClient(args[0], args[1]).simpleAuthenticator(args[2], args[3])) {
            GeneralApi.integrate(client, "P", Arrays.asList(product("EX-1", "Example box"), product("EX-2", "Example crate")));

            List<BaseMap> products = ProductApi.fetchProducts(client, FieldCriteria.startsWith("sku", "EX-"), Arrays.asList("sku"));
            for (BaseMap product : products) {
                System.out.println(product.get("sku") + "  " + product.get("label") + "  (" + product.get("typedId") + ")");
            }
        }
    }

    private static Object product(String sku, String label) {
        BaseMap product = new BaseMap();
        product.put("sku", sku);
        product.put("label", label);
        return product;
    }
}
