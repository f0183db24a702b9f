package de.valtalor.sdk.commands;

import app.layout.XmlUtils;

/**
 * Type safe data for command
 *
 * Container for all important data related to specific [PgCommand]
 */
public interface IPgCommandData<T> {

    /**
     * Invoke command without params
     *
     * @return data container will all important state regarding command
     */
    default PgCommand<T> toCommand() {
        // params left to the PgCommand default
        return new PgCommand<>((T) this);
    }

    /**
     * Invoke command with params
     *
     * @return data container will all important state regarding command
     */
    default PgCommand<T> toCommand(PgCommandParams params) {
        // params is checked here, while the no-argument overload above passes null and leaves
        // params to the PgCommand default.
        XmlUtils.requireNonNullParam(params, "params");
        // Both overloads wrap this same data object, and only the params differ.
        return new PgCommand<>((T) this, params);
    }

}
