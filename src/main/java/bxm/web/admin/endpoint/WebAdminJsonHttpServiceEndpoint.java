/*
 * Serves JSON service calls over HTTP. init takes the framework container from the servlet context
 * and loads, by class name, the header class, an optional request interceptor, the request trace
 * and an optional endpoint interceptor. service parses the body through resolveJsonRequest, which
 * reads a header object and then a data object, and resolves the application, service and
 * operation named in the header before ServiceExecutor runs it. Any failure becomes an error
 * response with a header and result code; only ThreadDeath is rethrown. The finally block writes
 * the JSON response through resolveJsonResponse and, when image logging is on, hands the copied
 * request and response bytes to the request trace.
 */
package bxm.web.admin.endpoint;

import bxm.app.Application;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.dft.context.SimpleSystemHeader;
import bxm.request.CannotCreateImageLoggingException;
import bxm.request.ContextHeader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointResult;
import bxm.request.InvalidRequestMessageException;
import bxm.request.RequestInterceptor;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.service.Service;
import bxm.service.ServiceOperation;
import bxm.web.admin.endpoint.dto.ResponseCode;
import bxm.web.admin.endpoint.interceptor.IEndpointInterceptor;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAdminJsonHttpServiceEndpoint extends HttpServlet {

	private static final long serialVersionUID = -8959557205889946766L;

	private Logger logger = LoggerFactory
			.getLogger(WebAdminJsonHttpServiceEndpoint.class);

	/**
	 * Read from the "framework-instance" context attribute; supplies node, container and context
	 * names, the image logging flag, the data source and application lookup.
	 */
	private ApplicationContainer container;
	/**
	 * Used to parse the request header and, on failure paths, to create an empty header for the
	 * error response.
	 */
	private Class<?> headerClass;
	private Class<?> requestInterceptorClass;
	private Class<?> requestTraceClass;
	/**
	 * Null unless the container names an interceptor class, so every use below is guarded.
	 */
	private RequestInterceptor requestInterceptor;
	private RequestTrace requestTrace;
	/**
	 * Parses the request envelope and writes the response header; request and response data use
	 * the application's own mapper instead.
	 */
	private ObjectMapper containerMapper;

	/**
	 * Loaded from the "endpoint-interceptor" init parameter; stays null when that parameter is
	 * empty or the class cannot be loaded.
	 */
	IEndpointInterceptor interceptor = null;

	public WebAdminJsonHttpServiceEndpoint() {

		super();
	}

	@Override
	public void init() throws ServletException {

		super.init();

		// If the attribute is missing, container is null and the first loadClass call throws, so
		// headerClass, requestTrace and containerMapper stay null as well.
		container = (ApplicationContainer) getServletContext().getAttribute(
				"framework-instance");

		// Any failure here is only logged, so each field after the failing step is left null and
		// service runs with what was set.
		try {

			headerClass = Thread.currentThread().getContextClassLoader()
					.loadClass(container.getRequestHeaderClassName());

			if (StringUtils.hasText(container.getRequestInterceptorClassName())) {

				requestInterceptorClass = Thread.currentThread()
						.getContextClassLoader()
						.loadClass(container.getRequestInterceptorClassName());
				requestInterceptor = (RequestInterceptor) requestInterceptorClass
						.newInstance();
			}

			requestTraceClass = Thread.currentThread().getContextClassLoader()
					.loadClass(container.getRequestTraceClassName());
			requestTrace = (RequestTrace) requestTraceClass.newInstance();
			containerMapper = new ObjectMapper();
			containerMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		} catch (Throwable e) {

			getServletContext().log(
					"framework instance preparation is failed.", e);
			logger.warn("framework instance preparation is failed.", e);
		}

		if (container == null) {
			getServletContext().log(
					"framework instance preparation is failed.");
			logger.warn("framework instance preparation is failed.");
		}

		String interceptorClassName = getServletContext().getInitParameter(
				"endpoint-interceptor");

		if (StringUtils.hasText(interceptorClassName)) {

			try {
				Class<?> clazz = Thread.currentThread().getContextClassLoader()
						.loadClass(interceptorClassName);
				this.interceptor = (IEndpointInterceptor) clazz.newInstance();
			} catch (Exception e) {
				// Do not throw exception
				logger.debug(
						"The interceptor class initialization has been failed. {}",
						e.getMessage());
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// The session is created when absent because it is passed to both interceptors and stored
		// in the request header.
		HttpSession session = request.getSession(true);

		final long now = System.currentTimeMillis();
		ResolvedResponse resolvedResponse = null;
		ResolvedRequest resolvedRequest = null;
		Object result = null;
		boolean skipResponse = false;
		Throwable error = null;
		// The buffer exists only with image logging on; each later use of it checks the same flag
		// first.
		final  ByteArrayOutputStream requestImageBuffer = 
				container.isImageLogging()? new ByteArrayOutputStream() : null;
		try {

			final ServletInputStream rawInputStream = request.getInputStream();

			// When image logging is on, every byte read is also copied to the request image buffer
			final InputStream inputStream = container.isImageLogging()? new InputStream() {

				@Override
				public int read() throws IOException {

					int c = rawInputStream.read();
					if (c >= 0) {
						requestImageBuffer.write(c);
					}

					return c;
				}
			} : rawInputStream;

			// Parsing consumes the body, so when the trace below runs, the buffer holds every byte
			// the parser has read.
			resolvedRequest = resolveJsonRequest(inputStream,
					request.getRemoteAddr(), session);

			logger.debug("Resolved Request Data: [{}]",
					resolvedRequest.requestData);

			// Request interceptor processing
			if (interceptor != null) {

				interceptor.doPreProcess(getServletContext(), request,
						response, session);
			}

			// A locale from the header's langCd, set in resolveJsonRequest, wins over the locale
			// of the HTTP request.
			if (resolvedRequest.header.getLocale() == null) {

				resolvedRequest.header.setLocale(request.getLocale());
			}
			
			resolvedRequest.nodeName = container.getNodeName();
			resolvedRequest.containerName = container.getContainerName();			
			resolvedRequest.contextName = container.getContextName();
			// The same start time feeds elapsedTime in the finally block.
			resolvedRequest.requestTime = now;
			
			// A false result from the trace aborts the call with
			// CannotCreateImageLoggingException, which the finally block later checks to skip the
			// response trace.
			if (container.isImageLogging()) {
				if (requestTrace != null) {
					if (!requestTrace.traceLargeRequestMessage(
							container.getDataSoruce(), resolvedRequest,
							requestImageBuffer.toByteArray())) {
						throw new CannotCreateImageLoggingException(
								"Invalid request");
					}
				}
			}

			if (requestInterceptor != null)
				requestInterceptor.preProcess(resolvedRequest);
			
			result = ServiceExecutor.execute(container, resolvedRequest);
			// The result code is RETURN_OK only on this path; postProcess below runs only when
			// execution succeeded.
			resolvedResponse = new ResolvedResponse(resolvedRequest.header,
					result, EndpointResult.RETURN_OK, resolvedRequest.messageType);

			if (requestInterceptor != null)
				requestInterceptor.postProcess(resolvedRequest, resolvedResponse);
			
		} catch (Throwable th) {

			logger.error("service for request [{}] is failed.", request, th);
			error = th;
			
			// The request's own header is reused so the error response echoes it; if parsing
			// failed, a new instance of the configured header class is tried, then
			// SimpleSystemHeader, which also covers a null headerClass after a failed init.
			ContextHeader dheader = resolvedRequest != null
					&& resolvedRequest.header != null ? resolvedRequest.header
					: null;

			try {

				if (dheader == null) {

					dheader = (ContextHeader) headerClass.newInstance();
				}

			} catch (Throwable de) {

			}

			if (dheader == null) {
				dheader = new SimpleSystemHeader();
			}

			// SessionInvalidException gets a service error with a ResponseCode body of 104;
			// RuntimeException and Error get a platform error; any other checked exception gets a
			// service error. In the last two cases result is null unless the failure came after
			// ServiceExecutor returned, for example in postProcess.
			if (th instanceof SessionInvalidException) {
				
				ResponseCode sessionResponse = new ResponseCode();
				sessionResponse.setCode(104);
				sessionResponse.setDesc("Session Expired");

				resolvedResponse = new ResolvedResponse(dheader,
						sessionResponse, EndpointResult.RETURN_SERVICE_ERROR,
						th, RequestTrace.MessageType.CHAR);
				
			} else if (th instanceof RuntimeException || th instanceof Error) {

				resolvedResponse = new ResolvedResponse(dheader, result,
						EndpointResult.RETURN_PLATFORM_ERROR, th, RequestTrace.MessageType.CHAR);

			} else {

				resolvedResponse = new ResolvedResponse(dheader, result,
						EndpointResult.RETURN_SERVICE_ERROR, th, RequestTrace.MessageType.CHAR);
			}

			resolvedResponse.nodeName = container.getNodeName();			
			resolvedResponse.containerName = container.getContainerName();			
			resolvedResponse.contextName = container.getContextName();

			// ThreadDeath is an Error, so it already has a platform error response; it is rethrown
			// and skipResponse tells the finally block to write no body.
			if (th instanceof ThreadDeath) { 
				
				skipResponse = true;
				throw (ThreadDeath) th; 
			}

		} finally {

			long elapsedTime = System.currentTimeMillis() - now;
			// Either the try or the catch block has set resolvedResponse by the time this runs.
			resolvedResponse.elapsedTime = elapsedTime;
			logger.debug("service for request [{}] is ended. [{}].", request,
					elapsedTime);

			final ByteArrayOutputStream responseImageBuffer = container.isImageLogging() ? new ByteArrayOutputStream() : null;
			final OutputStream rawStream = response.getOutputStream();
			// With image logging on, each byte written to the client is also copied into
			// responseImageBuffer.
			OutputStream targetStream = 
				container.isImageLogging() ? new OutputStream() {

				@Override
				public void write(int b) throws IOException {
					
					rawStream.write(b);
					responseImageBuffer.write(b);
				}
			} : rawStream;
			
			// When set, the stream is only closed, no body is written and the ThreadDeath goes on.
			if (skipResponse) {
				// Close failures are ignored so that the ThreadDeath, not a stream error, is what
				// propagates.
				try { targetStream.close(); } catch (Exception e) { }
				throw (ThreadDeath) error;
			}

			try {

				// The endpoint interceptor's post process runs before any body byte is written.
				if (interceptor != null) {

					logger.debug("do interceptor's post process");
					interceptor.doPostProcess(getServletContext(), request,
							response, session);
				}

				resolveJsonResponse(resolvedRequest, resolvedResponse,
						targetStream, session);
				
				if(requestInterceptor != null) {
					
					// error is null on success, otherwise the Throwable caught above.
					requestInterceptor.afterCompletion(resolvedRequest, resolvedResponse, error);
				}

			} catch (Exception e) {

				logger.error("build service response stream failed.", e);

				// If writing failed, a second response is built with a fresh header, no data and a
				// platform error code; here the last fallback is DefaultSystemHeader, not
				// SimpleSystemHeader.
				Object o = null;

				try {

					o = (ContextHeader) headerClass.newInstance();

				} catch (Throwable de) {

				}

				if (o == null) {
					o = new DefaultSystemHeader();
				}

				resolvedResponse = new ResolvedResponse((ContextHeader) o,
						null, EndpointResult.RETURN_PLATFORM_ERROR, RequestTrace.MessageType.CHAR);

				try {

					// A failure of this second attempt is only logged, and the response trace
					// below still runs.
					resolveJsonResponse(resolvedRequest, resolvedResponse,
							targetStream, session);

				} catch (Exception ne) {

					logger.error("build service response stream failed.", ne);
				}
			}

			// The response written, by either path, is traced; no response trace is written when
			// the request failed because its image logging could not be created.
			if (container.isImageLogging() && requestTrace != null
					&& (error == null || 
					!(error instanceof CannotCreateImageLoggingException))) {
				
				requestTrace.traceResponseMessage(
						container.getDataSoruce(), resolvedRequest,
						resolvedResponse, responseImageBuffer.toByteArray());
			}
		}
	}

	/**
	 * Reads one top-level object: after the opening brace and first field name, tokens are skipped
	 * until a START_OBJECT; the first such object is read as the header and each later one as
	 * request data, the last one winning. For {"header":{...},"Input":{...}} the header resolves
	 * the operation, and "Input" is read as that operation's input type. Field names are never
	 * checked.
	 */
	private ResolvedRequest resolveJsonRequest(InputStream inStream,
			String remoteAddr, HttpSession session) throws Exception {

		SimpleSystemHeader cheader = null;
		Application application = null;
		Service service = null;
		ServiceOperation operation = null;
		ClassLoader classLoader = null;
		Class<?> inputTypeClass = null;
		Object reqDataObj = null;
		ObjectMapper dataMapper = null;
		JsonParser parser = null;

		try {

			parser = containerMapper.getFactory().createParser(inStream);

			// The body must open with an object whose first token inside is a field name; "[...]"
			// or "{}" fails here.
			if (parser.nextToken() != JsonToken.START_OBJECT
					|| parser.nextToken() != JsonToken.FIELD_NAME) {

				throw new InvalidRequestMessageException(
						"invalid request message. not started startobject");
			}

			boolean headerRead = false;

			while (parser.nextToken() != null) {

				if (parser.getCurrentToken() != JsonToken.START_OBJECT) {

					continue;
				}

				if (!headerRead) {

					try {
						
						// The header is cast to SimpleSystemHeader, so the configured header class
						// must be that type or a subclass; a cast or parse error is wrapped as
						// InvalidRequestMessageException.
						cheader = (SimpleSystemHeader) parser.readValueAs(headerClass);
						
					} catch (Throwable th) {

						logger.debug(th.getMessage(), th);
						throw new InvalidRequestMessageException(
								th.getMessage(), th);
					}

					// A header without a uuid gets a generated GUID.
					if (!StringUtils.hasText(cheader.getUuid())) {

						cheader.setUuid(SystemUtils
								.generateGUID());
					}
					
					// Reflect remote address information to header
					cheader.setRemoteAddr(remoteAddr);

					application = container.lookupApplication(
							cheader.getApplication(), remoteAddr);

					service = application.lookupService(cheader.getService());

					operation = service.lookupOperation(cheader.getOperation());

					// The input type is loaded through the application's class loader, so types of
					// that application resolve.
					classLoader = application.getClassLoaderRef().getClassLoader();

					inputTypeClass = classLoader.loadClass(operation
							.getInputTypeName());

					// The data mapper is created lazily and stored on the application, where
					// resolveJsonResponse reuses it.
					if ((dataMapper = (ObjectMapper) application
							.getObjectMapper()) == null) {

						dataMapper = new ObjectMapper();
						dataMapper.configure(SerializationFeature.INDENT_OUTPUT,
								true);
						application.setObjectMapper(dataMapper);
					}

					headerRead = true;

					// The session is held only through a weak reference under "__HTTP_SESSION__",
					// so the header does not keep it reachable.
					WeakReference<HttpSession> wrSession = new WeakReference<HttpSession>(
							session);
					cheader.getDataContainer().put(
							"__HTTP_SESSION__",
							wrSession);

					logger.debug("Request header: [{}]", cheader);

				} else {

					// From here on the parser binds with the application's mapper; the header was
					// bound with containerMapper.
					parser.setCodec(dataMapper);

					try {
						
						reqDataObj = parser.readValueAs(inputTypeClass);
						
					} catch (Throwable th) {

						logger.debug(th.getMessage(), th);
						throw new InvalidRequestMessageException(
								th.getMessage(), th);
					}
				}
			}

			// Both parts are required; a body holding only a header object fails here.
			if (cheader == null || reqDataObj == null) {

				throw new InvalidRequestMessageException(
						"invalid request message. insufficient header or request data");
			}
			
			// langCd is taken as a language code: "ko" becomes new Locale("ko").
			if (StringUtils.hasLength(cheader.getLangCd())) {
				
				Locale locale = new Locale(cheader.getLangCd());
				
				cheader.setLocale(locale);
				logger.debug("Header LangCd [{}], locale [{}]", cheader.getLangCd(), 
						locale);
			}
			
			return new ResolvedRequest(application, service, operation,
					cheader, reqDataObj, RequestTrace.MessageType.CHAR);

		} finally {

			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes {"header": ..., "<name>": data}, where the data field is named by
	 * ClassUtils.getShortName of the data's class; it is left out when the request, its
	 * application or the response data is null, so a failed parse yields only a header.
	 */
	private void resolveJsonResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream,
			HttpSession session) throws Exception {

		logger.debug("response header [{}].", response.header);

		JsonGenerator generator = null;
		
		try {

			generator = containerMapper.getFactory().createGenerator(outStream,
					JsonEncoding.UTF8);
			generator.writeStartObject();
			// The header is always serialized with containerMapper.
			generator.writeObjectField("header", response.header);

			if (request != null && request.application != null
					&& response.responseData != null) {

				ObjectMapper dataMapper = null;

				if ((dataMapper = (ObjectMapper) request.application
						.getObjectMapper()) == null) {

					dataMapper = new ObjectMapper();
					dataMapper.configure(SerializationFeature.INDENT_OUTPUT,
							true);

					request.application.setObjectMapper(dataMapper);
				}

				logger.debug("response data [{}].", response.responseData);

				// The codec switch makes the data use the application's mapper, created and stored
				// here if resolveJsonRequest has not yet made one.
				generator.setCodec(dataMapper);
				generator.writeObjectField(
						ClassUtils.getShortName(response.responseData
								.getClass()), response.responseData);

			}

			generator.writeEndObject();

		} finally {

			if (generator != null) {

				try {
					// Closing the generator flushes what it buffered to the stream; close errors
					// are ignored.
					generator.close();
				} catch (Exception e) {

				}
			}
		}
	}
}
