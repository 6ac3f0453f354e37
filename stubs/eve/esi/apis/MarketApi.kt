// Stand-in for the generated ESI client's market API: a blocking GET of ESI's market prices list.
package eve.esi.apis

import eve.esi.infrastructure.ServerException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

@Serializable
class MarketPrice(
    @kotlinx.serialization.SerialName("type_id") val typeId: Int,
    @kotlinx.serialization.SerialName("average_price") val averagePrice: Double? = null,
)

class MarketApi(private val basePath: String) {
    private val client = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    fun getMarketsPrices(): List<MarketPrice> {
        val request = Request.Builder().url("$basePath/markets/prices/").build()
        client.newCall(request).execute().use { response ->
            if (response.code >= 500) throw ServerException("ESI server error ${response.code}", response.code)
            if (!response.isSuccessful) throw IOException("ESI request failed with ${response.code}")
            return json.decodeFromString(response.body!!.string())
        }
    }
}
