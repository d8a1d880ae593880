package com.fendavik.initializers;

import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.servlet.AbstractGezServlet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;

/**
 * Runs the initializers named in the init-param "initializers" (comma-separated class names):
 * each is made and given init(servletContext) once, then execute() every "period" seconds
 * (init-param, default 60) on one daemon thread, and destory() when the servlet is destroyed.
 * An initializer that cannot be made or whose init throws is logged and skipped.
 */
public class InitializerServlet extends AbstractGezServlet {

	private static final long serialVersionUID = 1L;

	private static final String MODULE = "INIT";

	private static final long DEFAULT_PERIOD = 60;

	private final List<IInitializer> initializers = new ArrayList<IInitializer>();

	private ScheduledExecutorService executor;

	@Override
	public void init() throws ServletException {
		super.init();
		String names = getInitParameter("initializers");
		if (names != null) {
			for (String name : names.split(",")) {
				name = name.trim();
				if (name.length() == 0) {
					continue;
				}
				try {
					Class<?> c = Class.forName(name, false, InitializerServlet.class.getClassLoader());
					if (!IInitializer.class.isAssignableFrom(c)) {
						GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, name + " is not an IInitializer, skipped");
						continue;
					}
					IInitializer initializer = (IInitializer) c.getDeclaredConstructor().newInstance();
					initializer.init(getServletContext());
					initializers.add(initializer);
					GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_INFO, name + " initialized");
				} catch (Throwable e) {
					GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, name + " failed to start, skipped: " + e);
				}
			}
		}
		if (initializers.isEmpty()) {
			return;
		}
		long period = readPeriod();
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "initializers");
				t.setDaemon(true);
				return t;
			}
		});
		executor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				for (IInitializer initializer : initializers) {
					// A failure must not cancel the schedule.
					try {
						initializer.execute();
					} catch (Throwable e) {
						GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_ERROR,
								initializer.getClass().getName() + ".execute failed: " + e);
					}
				}
			}
		}, period, period, TimeUnit.SECONDS);
	}

	/** The "period" init-param in seconds; missing or not a positive number: the default. */
	private long readPeriod() {
		String value = getInitParameter("period");
		if (value != null) {
			try {
				long period = Long.parseLong(value.trim());
				if (period > 0) {
					return period;
				}
			} catch (NumberFormatException e) {
			}
			GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_WARNING,
					"bad period \"" + value + "\", using " + DEFAULT_PERIOD + "s");
		}
		return DEFAULT_PERIOD;
	}

	@Override
	public void destroy() {
		if (executor != null) {
			executor.shutdownNow();
			try {
				executor.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			executor = null;
		}
		for (IInitializer initializer : initializers) {
			try {
				initializer.destory();
			} catch (Throwable e) {
				GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_ERROR,
						initializer.getClass().getName() + ".destory failed: " + e);
			}
		}
		initializers.clear();
		super.destroy();
	}
}
