/*
 * Relays card, QR and wallet payment requests to a POS terminal whose host and port arrive as
 * query parameters. Each endpoint builds the terminal URL, turns the request body into JSON with
 * Gson and posts it through a fresh RestTemplate. The three sale endpoints log any failure and
 * turn it into a display message through mensajePos. The card sale takes two calls: the venta-ux
 * reply supplies bin and nsu, which are joined with the original amount and sent to the descuento
 * path after a two-second pause. Requests share no state.
 */
package com.solviTra.controller;

import com.solviTra.model.Eco;
import com.solviTra.model.ErrorResponse;
import com.solviTra.model.SendMonto;
import com.solviTra.model.SuccessResponse;
import com.solviTra.model.SuccessResponseQr;
import com.solviTra.model.Ventabi;
import com.solviTra.model.Ventaux;
import com.google.gson.Gson;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/")
public class FacturaController {

	/**
	 * RestTemplate con timeouts explícitos: 5 s para conectar y 120 s de lectura.
	 */
	private RestTemplate buildRest() {
		// Each call builds a new factory and RestTemplate. Timeouts are in milliseconds: 5 000 ms
		// to open the connection and 120 000 ms while waiting for response data.
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setConnectTimeout(5_000);
		factory.setReadTimeout(120_000);
		return new RestTemplate(factory);
	}

	/**
	 * Mensaje legible para mostrar al cajero cuando falla la comunicación con el POS.
	 * Si el POS respondió con un error que trae "message", se devuelve ese texto.
	 */
	private String mensajePos(Exception ex) {
		try {
			// An HTTP error reply is checked first. Its body is parsed as ErrorResponse, and a
			// message with text in it is returned unchanged; an empty body parses to null and
			// falls through.
			if (ex instanceof HttpStatusCodeException) {
				String body = ((HttpStatusCodeException) ex).getResponseBodyAsString();
				ErrorResponse er = new Gson().fromJson(body, ErrorResponse.class);
				if (er != null && er.getMessage() != null && !er.getMessage().isBlank())
					return er.getMessage();
			}
			// Connection failures and timeouts come as ResourceAccessException and get the
			// no-connection text. Any other exception, including an HTTP error without a usable
			// message, gets the generic text.
			if (!(ex instanceof ResourceAccessException))
				return "Error de comunicación con el POS";
			return "No se pudo establecer conexión con el POS";
		} catch (Exception e) {
			// A body that is not valid JSON makes Gson throw, which also ends in the generic text.
			return "Error de comunicación con el POS";
		}
	}

	/**
	 * Posts the Eco body to the terminal's /pos/eco path and returns the reply text as it came. A
	 * failure is only logged, and the initial empty string is returned, so callers cannot tell a
	 * failure from an empty reply.
	 */
	@PostMapping("conectaPos")
	public String respons(@RequestBody Eco eco,
			@RequestParam("ippos") String ippos,
			@RequestParam("portpos") String portpos) {
		String response = "";

		try {
			// Host and port are joined without checks: ippos pos1 and portpos 3000 give host pos1,
			// port 3000 and path /pos/eco.
			String urlPos = "http://" + ippos + ":" + portpos + "/pos/eco";
			System.out.println(urlPos);
			RestTemplate rest = buildRest();
			response = rest.postForObject(urlPos, new Gson().toJson(eco, Eco.class), String.class);
		} catch (Exception ex) {
			Logger.getLogger(FacturaController.class.getName()).log(Level.SEVERE, null, ex);
		}

		return response;
	}

	/**
	 * Returns a fixed approved response built from constants, with saldo 367900 and montoVuelto 0,
	 * without any network call.
	 */
	@GetMapping("testPos")
	public SuccessResponse test() {
		SuccessResponse resp = new SuccessResponse();
		try {
			resp.setCodigoAutorizacion("575849");
			resp.setNroBoleta("000270613845");
			resp.setCodigoComercio("5051107");
			resp.setNombreTarjeta("VISA - PREPAGA - BANCO ITAU PY");
			resp.setPan("1234");
			resp.setMensajeDisplay("APROBADA");
			resp.setSaldo(367900L);
			resp.setNombreCliente("PEREZ/JUAN");
			resp.setIssuerId("VS");
			resp.setMontoVuelto(0L);
		} catch (Exception ex) {
			Logger.getLogger(FacturaController.class.getName()).log(Level.SEVERE, null, ex);
		}
		return resp;
	}

	/**
	 * Card sale in two calls on the same RestTemplate; the caller receives the reply of the second
	 * call.
	 */
	@PostMapping("ventaux")
	public SuccessResponse response(@RequestBody Ventaux ventaux,
			@RequestParam("ippos") String ippos,
			@RequestParam("portpos") String portpos) {

		SuccessResponse resp = new SuccessResponse();
		try {
			String urlPos = "http://" + ippos + ":" + portpos + "/pos/";
			String url = urlPos + "venta-ux";
			RestTemplate rest = buildRest();
			SendMonto res = rest.postForObject(url, new Gson().toJson(ventaux, Ventaux.class), SendMonto.class);
			
			// The discount request reuses bin and nsu from the venta-ux reply with the amount from
			// the incoming request. If the terminal answers with an empty body, res is null and
			// the resulting exception goes to the catch block.
			SendMonto descuento = new SendMonto(res.getBin(), res.getNsu(),ventaux.getMonto());
			
			url = urlPos + "descuento" ;
			// Pauses this request thread for two seconds between the calls. With two 120 s read
			// limits, one request can take up to about 242 s plus connect time.
			esperar(2);
			
			resp = rest.postForObject(url, new Gson().toJson(descuento, SendMonto.class), SuccessResponse.class);
					
			

		} catch (Exception ex) {
			Logger.getLogger(FacturaController.class.getName()).log(Level.SEVERE, null, ex);
			// On any exception resp is still the empty object created at the start, because it is
			// assigned only after the second call succeeds. Only mensajeDisplay is filled.
			resp.setMensajeDisplay(mensajePos(ex));
		}
		return resp;
	}

	/**
	 * QR sale: forwards the Ventaux body to venta-qr in one call and returns the terminal's reply.
	 */
	@PostMapping("ventaqr")
	public SuccessResponseQr responseqr(@RequestBody Ventaux ventaux,
			@RequestParam("ippos") String ippos,
			@RequestParam("portpos") String portpos) {
		SuccessResponseQr resp = new SuccessResponseQr();
		try {
			String urlPos = "http://" + ippos + ":" + portpos + "/pos/";
			String url = urlPos + "venta-qr";
			RestTemplate rest = buildRest();

			resp = rest.postForObject(url, new Gson().toJson(ventaux, Ventaux.class), SuccessResponseQr.class);

		} catch (Exception ex) {
			Logger.getLogger(FacturaController.class.getName()).log(Level.SEVERE, null, ex);
			resp.setMensajeDisplay(mensajePos(ex));
		}
		return resp;
	}

	/**
	 * Wallet sale: the same single-call pattern as the QR sale, but with a Ventabi body and the
	 * venta-billetera path.
	 */
	@PostMapping("ventabilletera")
	public SuccessResponseQr responsebille(@RequestBody Ventabi ventabi,
			@RequestParam("ippos") String ippos,
			@RequestParam("portpos") String portpos) {
		SuccessResponseQr resp = new SuccessResponseQr();
		try {
			String urlPos = "http://" + ippos + ":" + portpos + "/pos/";
			String url = urlPos + "venta-billetera";
			RestTemplate rest = buildRest();

			resp = rest.postForObject(url, new Gson().toJson(ventabi, Ventabi.class), SuccessResponseQr.class);
			System.out.println(resp);
		} catch (Exception ex) {
			Logger.getLogger(FacturaController.class.getName()).log(Level.SEVERE, null, ex);
			resp.setMensajeDisplay(mensajePos(ex));
		}
		return resp;
	}

	/**
	 * Blocks the calling thread, so 2 becomes 2000 ms. The int product overflows only above 2 147
	 * 483 seconds. An interruption ends the wait early and is only logged.
	 */
	void esperar(int segundos) {
		try {
			Thread.sleep(segundos*1000); // 1000 milisegundos
		} catch (Exception e) {
			Logger.getLogger(FacturaController.class.getName()).log(Level.SEVERE, null, e);
		}
	}

}
