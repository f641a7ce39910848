/*
 * Builds a Retrofit service proxy for a base URL, appending the trailing slash Retrofit requires.
 */
package cgis;

import retrofit2.Retrofit;

public class RetrofitFactory {

	public static <T> T createRetrofit(String baseUrl, Class<T> service) {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
				.build();
		return retrofit.create(service);
	}
}
