/*
 * A subclass of UpdateHandlerException that adds no state or behaviour; each constructor passes
 * its message, its cause or both unchanged to the matching superclass constructor.
 */
package beldetia.jchem.base.persist.update;

import beldetia.jchem.db.UpdateHandlerException;

public class ChemicalTermsUpdateHandlerException extends UpdateHandlerException {
	
	public ChemicalTermsUpdateHandlerException() {
		super();
	}
	
	public ChemicalTermsUpdateHandlerException(String s) {
		super(s);
	}
	
	public ChemicalTermsUpdateHandlerException(String s, Throwable throwable) {
		super(s, throwable);
	}
	
	public ChemicalTermsUpdateHandlerException(Throwable throwable) {
		super(throwable);
	}

}
