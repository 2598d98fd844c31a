package it.sirius.hardware;

/**
 * Chi segue l'upload del firmware motore (MicroLoader.serialUpdateFirmwareBios): riceve il numero
 * della pagina appena scritta. Lo implementano LoaderForm.SerialMotorUpdater e
 * UpdatePanel.SerialMotorUpdater.
 */
public interface MotorUpdater {

	/**
	 * value is a page number, so progress needs the total page count.
	 */
	void printMessage(int value);
}
