package com.belreza.rcampo2.lib.util.log;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;

import com.belreza.rcampo2.lib.util.FileSystemUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class LoggerThread extends HandlerThread{
	private Context context;
	private File file;
	private String diaMesAno;

	public LoggerThread(Context context, String name){
		super(name);
		this.context = context;
	}

	/**
	 * Returns true only when the line was appended. String.valueOf uses the message's toString, so
	 * the date prefix and context are added on top of it.
	 */
	public boolean write(Object textoOuExcecao){
		boolean isClosed = false;
		if(textoOuExcecao != null){
			String text = String.valueOf(textoOuExcecao);
			if(!text.isEmpty()){
				this.createFile();
				isClosed = this.writeMessage(text);
			}
		}
		return isClosed;
	}

	/* Garante um arquivo de log para o dia atual. Se o arquivo do dia já está aberto,
	* retorna true; senão usa o arquivo do dia existente ou cria um novo.*/
	private boolean createFile(){
		boolean isCreated = false;

		// The current day in this format is both the file name and the rollover key. A day change
		// opens a new file.
		String diaHoje = DateTimeLocal.instance().str().toString("dd_MM_yyyy", false);
		if(this.file != null && this.file.isFile() && this.file.exists() && this.diaMesAno != null && this.diaMesAno.equalsIgnoreCase(diaHoje)){
			// Já possuia o arquivo do dia
			isCreated = true;
		}else{
			this.file = null;
			this.diaMesAno = null;
			// Mudou o dia, ou não tinha o arquivo ainda.
			try{
				FileSystemUtil fileSystemUtil = new FileSystemUtil(this.context, 0);

				String logDir = fileSystemUtil.getLogRootDir();
				String isoName = diaHoje + ".log";
				// Plain concatenation, so getLogRootDir must end with a path separator.
				String fileName = logDir + isoName;
				File file = new File(fileName);
				// Reopening the same day's file appends and skips the device header and the
				// cleanup.
				if(file.isFile() && file.exists()){
					this.file = file;
					this.diaMesAno = diaHoje;
					isCreated = true;
				}else{
					// Não possuia o arquivo do dia, cria um novo
					file.createNewFile();
					isCreated = true;
					this.file = file;
					this.diaMesAno = diaHoje;
					// Registra o dispositivo e a versão do Android
					this.writeMessage("device " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);

					// Deleta os arquivos excessivos
					fileSystemUtil.keepLatest(logDir, "log", 5);
				}
			}catch (Exception e){
				isCreated = false;
			}
		}
		return isCreated;
	}

	/**
	 * Opens the file in append mode and closes it on every call. Any I/O failure returns false and
	 * the message is lost.
	 */
	private boolean writeMessage(String message){
		boolean created = false;
		if(message != null && !message.isEmpty()){
			if(this.file != null && this.file.isFile() && this.file.exists()){
				try{
					message = DateTimeLocal.instance() + " " + message;
					FileWriter fileWriter = new FileWriter(this.file, true);
					BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
					try{
						bufferedWriter.write(message);
						bufferedWriter.newLine();
						bufferedWriter.flush();
					}finally{
						bufferedWriter.close();
					}
					created = true;
				}catch (Exception e){
					created = false;
				}
			}
		}
		return created;
	}

}
