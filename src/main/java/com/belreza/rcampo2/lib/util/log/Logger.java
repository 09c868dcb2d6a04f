/*
 * Logs asynchronously through one shared instance that owns a LoggerThread. Static calls wrap the
 * text or exception in a LoggerMessage and post it to a Handler on that thread. The thread writes
 * the message's toString to the day's file. Until the instance exists, messages are dropped unless
 * the first argument is a Context, which creates it.
 */
package com.belreza.rcampo2.lib.util.log;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class Logger{
	private final LoggerThread loggerThread;
	private final Handler handler;
	private static Logger logger = null;


	/** Retorna a instância compartilhada de {@link Logger}, criando-a com o {@link Context}
	 *  informado se ainda não existir; se já houver uma instância criada, retorna esta mesma.**/
	public static synchronized Logger instance(Context context){
		if(logger == null){logger = new Logger(context);}
		return logger;
	}


	public Logger(Context context){
		super();
		loggerThread = new LoggerThread(context, "LoggerThread");
		loggerThread.start();
		// getLooper waits for the started thread's looper, so start must come first. Bound to that
		// looper, the file writes never run on the caller's thread.
		handler = new Handler(loggerThread.getLooper()){
			@Override
			public void handleMessage(Message msg){
				if(msg.obj == null){return;}
				loggerThread.write(msg.obj);
			}
		};
	}


	public static void backtrace(Object o){
		try{
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			String s = "";
			// Drops the first three entries of the current thread's stack and joins the rest with
			// newlines.
			for(int i = 3; i < stack.length; i++){
				s = s + "\n" + stack[i].toString();
			}
			me(o, "backtrace", s);
		}catch(Exception ignored){}
	}
	public static void error(Object o, String tag, Object textoOuExcecao){
		Logger.me(o, "e", tag, textoOuExcecao);
	}
	public static void me(Object o, String tag, Object textoOuExcecao){
		Logger.me(o, "i", tag, textoOuExcecao);
	}
	public static void me(Object o, String tipo, String tag, Object textoOuExcecao){
		if(Logger.logger == null){
			if(o != null && o instanceof Context){
				Logger.instance((Context)o);
			}
		}

		LoggerMessage loggerMessage = new LoggerMessage(o, tag, textoOuExcecao);
		if(Logger.logger != null){
			// Null text is never queued.
			if(textoOuExcecao != null){
				Message message = Logger.logger.handler.obtainMessage();
				message.obj = loggerMessage;
				Logger.logger.handler.sendMessage(message);
			}
		}
	}

}
