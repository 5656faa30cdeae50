package fr.ixsario.fusion.data.macro;

import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.ij.macro.AbstractMacro;

/**
 * The data of a macro run: the macro, that holds its results, and the parameters it was run with
 * (values or {@link fr.ixsario.fusion.data.ResultLink}s to other results). Its name is the macro
 * name.
 */
public abstract class AbstractMacroData extends CalculationData {

    private static final long serialVersionUID = -1939386407187427009L;

    protected transient AbstractMacro macro;
    protected Object[] parameters;

    public AbstractMacroData(AbstractMacro macro, Object... parameters) {
        super();
        this.macro = macro;
        this.parameters = parameters;
    }

    public AbstractMacro getMacro() {
        return macro;
    }

    @Override
    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String getName() {
        return macro == null ? null : macro.getMacro();
    }

    @Override
    public void clean() {
        super.clean();
        index = -1;
        macro = null;
        parameters = null;
    }

}
