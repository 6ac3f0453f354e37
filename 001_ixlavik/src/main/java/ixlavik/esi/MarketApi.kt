/*
 * Builds the market client, whose base URL the ixlavik.esiBaseUrl system property can override.
 */
package ixlavik.esi

import eve.esi.apis.MarketApi

val marketApi = MarketApi(System.getProperty("ixlavik.esiBaseUrl", "https://esi.evetech.net/latest"))

fun MarketApi.getAllItemPrices() = getMarketsPrices()
