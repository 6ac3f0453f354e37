// Stand-in for the generated ESI client's server error (the client library itself isn't available).
package eve.esi.infrastructure

class ServerException(message: String, val statusCode: Int) : RuntimeException(message)
