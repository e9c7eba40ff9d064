package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.utility.IPFLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * 
 * This handler class does 3 things:
 * <ol>
 * <li>Accepts batch requests.</li>
 * <li>Delivers them to the batchRequestInvoker.</li>
 * <li>Initializes the BatchExecutor object used to run the batch
 * requests.</li>
 * </ol>
 * 
 * The BatchRequestInvoker handler will extract individual requests from the
 * incoming multipart/mixed Request and have each processed by the
 * NorbeviaViewerDispatcherHandler, then send the batched response back.
 * 
 * 
 */
public class BatchViewerServiceHandler extends BasicHandler {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
			BatchViewerServiceHandler.class.getName());
	private BatchRequestHandler handler;
	private NorbeviaViewerDispatcherHandler viewerDispatcherHandler;
	private BatchRequestExecutor executor;
	/**
	 * One list for every batch this handler runs. Batch also uses it as a lock.
	 */
	private List<RunnableBatchRequest> resultList;
	/**
	 * Read only in init, which runs from the constructor. Calling setThreadPoolSize later does not
	 * resize the executor's pool.
	 */
	private int threadPoolSize = 10;

	/**
	 * Default CTOR: setup the default ViewerDispatcherHandler
	 */
	public BatchViewerServiceHandler() throws IOException {
		super(cat);
		init(new NorbeviaViewerDispatcherHandler());
	}

	/**
	 * constructor which takes a ViewerDispatcherHandler impl for viewer calls
	 * during request processing
	 */
	protected BatchViewerServiceHandler(NorbeviaViewerDispatcherHandler handler)
			throws IOException {
		super(cat);
		init(handler);
	}

	protected void init(NorbeviaViewerDispatcherHandler viewerHandler)
			throws IOException {

		this.viewerDispatcherHandler = viewerHandler;

		resultList = new ArrayList<RunnableBatchRequest>();

		// Runs before the executor is created.
		ConcurrentBatchExecutor.init();
		this.executor = new ConcurrentBatchExecutor(threadPoolSize);

		this.handler = new BatchRequestInvoker(this.viewerDispatcherHandler,
				this.executor, this.resultList);
		// Fills the static part delimiters shared by all handlers. This must happen before the
		// first sendResponse.
		this.handler.initialize();

	}

	@Override
	public void configure(Configuration configuration) {
		super.configure(configuration);
		// The viewer handler runs every part, so it needs the same configuration.
		viewerDispatcherHandler.configure(configuration);
	}

	@Override
	public void reconfigure(Configuration configuration) {
		super.reconfigure(configuration);
		// Kept in step with configure so the parts see the new settings.
		viewerDispatcherHandler.reconfigure(configuration);
	}

	/**
	 * The invokeImpl which does all the work for sending requests to the
	 * delegate handler setup from the constructor or init()
	 * 
	 * @param mc
	 *            the message context
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {

		IPFLogger logger = IPFLogger.getInstance();

		// IO and class-loading failures become a fault on the original context. Runtime exceptions
		// propagate.
		try {
			this.handler.handleRequest(mc);
		} catch (IOException e) {
			logger.error(e.getLocalizedMessage(), e,
					BatchViewerServiceHandler.class.getName());
			Fault aFault = new Fault("norbeviaViewer_fault", e);
			mc.setFault(aFault);
		} catch (ClassNotFoundException e) {
			logger.error(e.getLocalizedMessage(), e,
					BatchViewerServiceHandler.class.getName());
			Fault aFault = new Fault("norbeviaViewer_fault", e);
			mc.setFault(aFault);
		}

	}

	public void start() {
		// The executor starts before the handler and stops before it, so it is running whenever
		// requests are accepted.
		this.executor.start();
		super.start();
	}

	public void stop() {
		this.executor.stop();
		super.stop();
	}

	public void setThreadPoolSize(int threadPoolSize) {
		// Has no effect after construction, because init has already used the old value.
		this.threadPoolSize = threadPoolSize;
	}

}
