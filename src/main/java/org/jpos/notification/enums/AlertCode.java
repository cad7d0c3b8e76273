/*
 * Defines a fixed catalogue of alert codes for eleven services. Each constant bundles a two-digit
 * service number, a service name, a three-digit code within that service, a message text and a
 * Priority level. The constructor only stores these five values, and the getters read them back.
 * getCode joins the service number and code into one identifier, such as 03-021. No setter exists,
 * so callers look up a constant and read its values, which stay as declared.
 */
package org.jpos.notification.enums;

import org.jpos.notification.dto.Priority;

/**
 * Constant names follow J plus service number plus code, but nothing ties a name to its fields.
 * getCode is built from the fields alone, so a mistyped field changes the identifier while the
 * name stays the same. Declaration order fixes ordinal() and the order of values(), so inserting a
 * constant mid-list shifts the ordinals of every later constant.
 */
public enum AlertCode {

    /**
     * SOFTSWITCH VISA
     */
    J01001("01", "ss-visa", "001", "Error al iniciar el servicio", Priority.ALTA),
    /**
     * Within service 01 the code field runs from 001 to 015 in declaration order. A new entry
     * should take the next unused three-digit code, because the constructor performs no uniqueness
     * or format check and a repeated number pair would produce the same getCode string.
     */
    J01002("01", "ss-visa", "002", "Elemento ausente del channel", Priority.ALTA),
    J01003("01", "ss-visa", "003", "Channel mal configurado. Por favor verifique las colas de entrada/salida", Priority.ALTA),
    /**
     * J01004 and J01005 share the same opening words and differ only in the exception type named,
     * so the code, not the start of the message, tells them apart.
     */
    J01004("01", "ss-visa", "004", "Error al ejecutar el metodo run de la clase Sender, provocó una excepcion de tipo ISO Exception", Priority.ALTA),
    J01005("01", "ss-visa", "005", "Error al ejecutar el metodo run de la clase Sender provocó una excepcion de tipo Exception", Priority.ALTA),
    J01006("01", "ss-visa", "006", "Error al ejecutar el metodo run de la clase Receiver provocó una excepcion de tipo ISO Exception", Priority.ALTA),
    J01007("01", "ss-visa", "007", "Error al ejecutar el metodo run de la clase Receiver provocó una excepcion de tipo SocketTimeoutException", Priority.ALTA),
    J01008("01", "ss-visa", "008", "Error al ejecutar el metodo run de la clase Receiver provocó una excepcion de tipo Exception", Priority.ALTA),
    /**
     * This is the only service 01 entry at Priority.MEDIA; every other constant in the group is
     * ALTA.
     */
    J01009("01", "ss-visa", "009", "Transaccion ID no encontrada", Priority.MEDIA),
    J01010("01", "ss-visa", "010", "Error genérico", Priority.ALTA),
    /**
     * Message texts repeat across services: this one and J02012 read the same. Only getCode,
     * giving 01-011 versus 02-012, distinguishes them.
     */
    J01011("01", "ss-visa", "011", "Respuesta inhibida", Priority.ALTA),
    J01012("01", "ss-visa", "012", "Respuesta omitida", Priority.ALTA),
    J01013("01", "ss-visa", "013", "Respuesta no presente", Priority.ALTA),
    J01014("01", "ss-visa", "014", "Fuente no presente", Priority.ALTA),
    J01015("01", "ss-visa", "015", "Fuente desconectada", Priority.ALTA),

    /**
     * JPTS
     */
    J02001("02", "jpts", "001", "Error al inicializar mux/channel", Priority.ALTA),
    /**
     * Service 02 constants share serviceNumber 02, so getCode on this constant yields 02-002.
     */
    J02002("02", "jpts", "002", "Error al obtener channel/mux", Priority.ALTA),
    J02003("02", "jpts", "003", "El channel está desconectado", Priority.ALTA),
    J02004("02", "jpts", "004", "Error en el método run de la clase CheckChannelTask", Priority.ALTA),
    J02005("02", "jpts", "005", "Error al generar una instancia de BaseChannel", Priority.ALTA),
    J02006("02", "jpts", "006", "Error al desconectar el channel", Priority.ALTA),
    J02007("02", "jpts", "007", "Atributo de clase ausente desde el elemento del channel", Priority.ALTA),
    J02008("02", "jpts", "008", "Error al ejecutar el metodo run de la clase Worker", Priority.ALTA),
    J02009("02", "jpts", "009", "Error al generar channel", Priority.ALTA),
    J02010("02", "jpts", "010", "Error al tratar de desconectar el channel", Priority.ALTA),
    /**
     * Only this constant and J09002 use Priority.BAJA; the rest are ALTA or
     * MEDIA.
     */
    J02011("02", "jpts", "011", "Transaccion no soportada", Priority.BAJA),
    J02012("02", "jpts", "012", "Respuesta inhibida", Priority.ALTA),
    J02013("02", "jpts", "013", "Destino no presente", Priority.ALTA),
    /**
     * The same text appears on J03012 with Priority.MEDIA. Priority is fixed per constant, not per
     * message, so equal texts can carry different levels.
     */
    J02014("02", "jpts", "014", "El destino fue desconectado", Priority.ALTA),
    J02015("02", "jpts", "015", "Respuesta omitida", Priority.ALTA),
    J02016("02", "jpts", "016", "Operacion send fallo", Priority.ALTA),
    J02017("02", "jpts", "017", "Campos obligatorios no presentes", Priority.ALTA),
    J02018("02", "jpts", "018", "Mensaje entrante no presente", Priority.ALTA),
    J02019("02", "jpts", "019", "Error de conformidad de la banda magnética", Priority.ALTA),
    J02020("02", "jpts", "020", "Error de validación en campo 108", Priority.ALTA),
    J02021("02", "jpts", "021", "No se pudo parsear el country code", Priority.ALTA),
    J02022("02", "jpts", "022", "No se encuentra el country code", Priority.ALTA),
    /**
     * J02023 is the highest code in service 02, so the next free code there is 024.
     */
    J02023("02", "jpts", "023", "Error de formato", Priority.ALTA),

    /**
     * JCARD
     */
    J03001("03", "jcard", "001", "Participante CheckFields", Priority.MEDIA),
    J03002("03", "jcard", "002", "La respuesta no se creo", Priority.ALTA),
    J03003("03", "jcard", "003", "Error checkRcCodes", Priority.ALTA),
    J03004("03", "jcard", "004", "Error de respuesta con rc", Priority.ALTA),
    J03005("03", "jcard", "005", "Error al construir request para CurrencyExchange Service", Priority.ALTA),
    J03006("03", "jcard", "006", "Error al consumir CurrencyExchange Service", Priority.ALTA),
    J03007("03", "jcard", "007", "Error al convertir CurrencyConversionData (There was an error doing currency conversion)", Priority.ALTA),
    J03008("03", "jcard", "008", "External SOR - Host no accesible", Priority.ALTA),
    J03009("03", "jcard", "009", "No se encontró el participante (Original Participant not found)", Priority.ALTA),
    J03010("03", "jcard", "010", "Participante no soportado: Transacción no soportada", Priority.ALTA),
    /**
     * J03011 to J03013 are at MEDIA, while J02013 and J02014, with matching texts, are ALTA.
     */
    J03011("03", "jcard", "011", "Destino no presente", Priority.MEDIA),
    J03012("03", "jcard", "012", "El destino fue desconectado", Priority.MEDIA),
    J03013("03", "jcard", "013", "Respuesta no presente", Priority.MEDIA),
    /**
     * This stored text ends in a colon with no trailing space. J09005 and J10001 instead end in a
     * colon followed by a space.
     */
    J03014("03", "jcard", "014", "Operacion send fallo:", Priority.ALTA),
    J03015("03", "jcard", "015", "Error al subir los reportes de Sicore (Error uploading sicore report tax transactions)", Priority.ALTA),
    J03016("03", "jcard", "016", "Error subiendo archivo", Priority.ALTA),
    J03017("03", "jcard", "017", "Error generando reporte de Sicore (taxesReportCreator)", Priority.ALTA),
    J03018("03", "jcard", "018", "Error generando reporte de Sicore (taxPayersReportCreator)", Priority.ALTA),
    J03019("03", "jcard", "019", "Error al borrar el erchivo de Sicore (Error deleting sicore files in abort)", Priority.ALTA),
    J03020("03", "jcard", "020", "Error borrando archivo (Error deleting file)", Priority.ALTA),
    J03021("03", "jcard", "021", "Timed out del cliente HSM", Priority.MEDIA),
    J03022("03", "jcard", "022", "Error al ejecutar el método run de la clase OneShotChannelAdaptorMK2", Priority.ALTA),
    J03023("03", "jcard", "023", "Channel está fuera de línea (Channel is now ofline)", Priority.ALTA),
    J03024("03", "jcard", "024", "Error al ejecutar el método run de la clase OneShotChannelAdaptorMK2.CheckChannelTask", Priority.ALTA),
    J03025("03", "jcard", "025", "No se puede conectar con el channel", Priority.ALTA),
    J03026("03", "jcard", "026", "Error al ejecutar el método run de la clase OneShotChannelAdaptorMK2.Worker", Priority.ALTA),
    J03027("03", "jcard", "027", "Error al ejecutar el método run de la clase  OneShotChannelAdaptorMK2.CheckChannelTask", Priority.ALTA),
    J03028("03", "jcard", "028", "Error al desconectar el channel", Priority.ALTA),
    /**
     * Service 03 has six MEDIA entries, codes 001, 011, 012, 013, 021 and 029; the rest of the
     * group is ALTA.
     */
    J03029("03", "jcard", "029", "Error al armar el HashSet, evaluando cada campo", Priority.MEDIA),
    J03030("03", "jcard", "030", "Transaccion ingreso por el grupo de Advice", Priority.ALTA),
    J03031("03", "jcard", "031", "Advice approved and original not approved", Priority.ALTA),
    J03032("03", "jcard", "032", "Reversal advice not approved and original reversed", Priority.ALTA),
    J03033("03", "jcard", "033", "Reversal advice not approved and original not reversed", Priority.ALTA),
    J03034("03", "jcard", "034", "Error en un control de EMV Visa", Priority.ALTA),
    J03035("03", "jcard", "035", "Invalid Currency", Priority.ALTA),
    J03036("03", "jcard", "036", "Version de criptograma no soportada", Priority.ALTA),
    J03037("03", "jcard", "037", "Error de respuesta en PrepareResponse", Priority.ALTA),
    /**
     * J03038 closes service 03, giving getCode 03-038.
     */
    J03038("03", "jcard", "038", "Error en validación FuturexExcryptClient", Priority.ALTA),

    /**
     * RESTAPI
     */
    J04001("04", "restapi", "001", "Error subiendo el archivo al Storage", Priority.ALTA),
    /**
     * Service 04 has only two MEDIA entries, this one and J04005; its other seven constants are
     * ALTA.
     */
    J04002("04", "restapi", "002", "Error al actualizar ApiCallLog", Priority.MEDIA),
    J04003("04", "restapi", "003", "Error creando los registros de Clearing", Priority.ALTA),
    J04004("04", "restapi", "004", "Error ejecutando job de clearing", Priority.ALTA),
    J04005("04", "restapi", "005", "Error obteniendo URI en job de clearing", Priority.MEDIA),
    J04006("04", "restapi", "006", "Error ejecutando health check de la HSM", Priority.ALTA),
    J04007("04", "restapi", "007", "Error de timeout al ejecutar la transacción", Priority.ALTA),
    J04008("04", "restapi", "008", "Error al ejecutar la transacción", Priority.ALTA),
    J04009("04", "restapi", "009", "Error preparando request a SOR Externo", Priority.ALTA),

    /**
     * CAS
     */
    J05001("05", "cas", "001", "Error al descargar archivo de AWS", Priority.ALTA),
    /**
     * Service 05 is numbered 001 to 014, and getCode here yields 05-002.
     */
    J05002("05", "cas", "002", "Error al mapear TC", Priority.ALTA),
    J05003("05", "cas", "003", "Transacción no soportada", Priority.ALTA),
    J05004("05", "cas", "004", "No se encuentra el SM", Priority.ALTA),
    J05005("05", "cas", "005", "Transacción invalida", Priority.ALTA),
    J05006("05", "cas", "006", "Mapeo no válido de MTI", Priority.ALTA),
    J05007("05", "cas", "007", "Mensaje entrante no presente", Priority.ALTA),
    J05008("05", "cas", "008", "Error de respuesta entrante", Priority.ALTA),
    J05009("05", "cas", "009", "Respuesta de Queryhost no presente", Priority.ALTA),
    J05010("05", "cas", "010", "Petición no válida, MTI no soportado", Priority.ALTA),
    J05011("05", "cas", "011", "Divisa no válida", Priority.MEDIA),
    J05012("05", "cas", "012", "Exponentes no válidos", Priority.ALTA),
    /**
     * J05011 and this constant are the only MEDIA entries in service 05.
     */
    J05013("05", "cas", "013", "Error de parseo", Priority.MEDIA),
    J05014("05", "cas", "014", "Error de persistencia al actualizar la entidad", Priority.ALTA),

    /**
     * INVOICE
     */
    J06001("06", "invoice", "001", "Error creando ItemsToBill", Priority.ALTA),
    /**
     * This message ends with a trailing space, which getMessage returns unchanged.
     */
    J06002("06", "invoice", "002", "Amy response status es distinto de 1 ", Priority.ALTA),
    J06003("06", "invoice", "003", "Amy response contiene errores", Priority.ALTA),
    J06004("06", "invoice", "004", "Error al crear la instancia de InvoiceService", Priority.ALTA),
    J06005("06", "invoice", "005", "Error al crear la instancia de InvoiceInformationService", Priority.ALTA),
    J06006("06", "invoice", "006", "Error al crear la instancia de CreateInvoiceProcess", Priority.ALTA),
    J06007("06", "invoice", "007", "Error al crear la instancia de ReprocessInvoice", Priority.ALTA),
    J06008("06", "invoice", "008", "Error al generar el resumen de la factura, item inválido", Priority.ALTA),
    J06009("06", "invoice", "009", "No se pudo guardar el reporte", Priority.ALTA),
    J06010("06", "invoice", "010", "Error subiendo el reporte a AWS", Priority.ALTA),
    J06011("06", "invoice", "011", "Error al consultar la tabla apicalllog (getApiCallTransactions)", Priority.ALTA),
    J06012("06", "invoice", "012", "Error al consultar la tabla apicalllog (getApicallInvoice)", Priority.ALTA),
    J06013("06", "invoice", "013", "Error al invocar getApiCallTransactions: falló el select a apicallog", Priority.ALTA),
    J06014("06", "invoice", "014", "Error al invocar getApicallInvoice: falló el select a apicalllog por invoice", Priority.ALTA),
    J06015("06", "invoice", "015", "Error al invocar getInactiveAccounts", Priority.ALTA),
    J06016("06", "invoice", "016", "Error al invocar getActiveAccounts", Priority.ALTA),
    J06017("06", "invoice", "017", "Error al invocar getPrepaidCardCount", Priority.ALTA),
    J06018("06", "invoice", "018", "Error al invocar getInvoiceByToken", Priority.ALTA),
    J06019("06", "invoice", "019", "No se puede guardar en BD (Failed at saving processed items)", Priority.ALTA),
    J06020("06", "invoice", "020", "Error al invocar getInvoiceAccount", Priority.ALTA),
    J06021("06", "invoice", "021", "Error al invocar getInvoiceByStatus", Priority.ALTA),
    J06022("06", "invoice", "022", "Error, falla en el repository al insertar en Invoice", Priority.ALTA),
    J06023("06", "invoice", "023", "Error, falla en el repository al actualizar la tabla invoice by token end running", Priority.ALTA),
    J06024("06", "invoice", "024", "Error, falla en el repository al actualizar la tabla invoice by token with error", Priority.ALTA),
    J06025("06", "invoice", "025", "Error, falla en el repository al actualizar la tabla invoice by token", Priority.ALTA),
    J06026("06", "invoice", "026", "Error, falla en el repository al actualizar la tabla invoice by token running", Priority.ALTA),
    J06027("06", "invoice", "027", "Error, falla en el repository al actualizar la tabla invoice (status with errors)", Priority.ALTA),
    J06028("06", "invoice", "028", "Error al insertar o actualizar un registro S3Link", Priority.ALTA),
    J06029("06", "invoice", "029", "Error al invocar getTransactionInvoice: falló el select a tabla inv", Priority.ALTA),
    J06030("06", "invoice", "030", "Error al invocar updateInvoiceTranlog: falló actualización del campo invoice en la tabla tranlog", Priority.ALTA),
    J06031("06", "invoice", "031", "Error al invocar getTranlogToBeInvoiced: falló el select de tabla tranlog", Priority.ALTA),
    J06032("06", "invoice", "032", "Error al invocar getInvoicedTranlog: falló el select de tabla tranlog", Priority.ALTA),
    /**
     * J06033 ends service 06, so getCode yields 06-033.
     */
    J06033("06", "invoice", "033", "Finder no encontró información Error in VISA QOC Finder", Priority.ALTA),

    /**
     * INCOMING MANAGER
     */
    J07001("07", "incoming-manager", "001", "Error al intentar conectarse a batch-processes", Priority.ALTA),
    /**
     * The service name contains a hyphen, as do the other multiword names here; getServiceName
     * returns it verbatim.
     */
    J07002("07", "incoming-manager", "002", "Error de servicio AWS", Priority.ALTA),
    J07003("07", "incoming-manager", "003", "Error de servidor al mover archivo", Priority.ALTA),
    J07004("07", "incoming-manager", "004", "Error de servidor al copiar archivo", Priority.ALTA),
    J07005("07", "incoming-manager", "005", "Error al generar token", Priority.ALTA),

    /**
     * EXTERNAL SOR
     */
    J08001("08", "externalsor", "001", "Transacción no soportada", Priority.MEDIA),
    /**
     * HTTP 4xx and 5xx failures have separate constants here and in service 09, so each status
     * class gets its own code.
     */
    J08002("08", "externalsor", "002", "Error 4xx al realizar petición HTTP", Priority.ALTA),
    J08003("08", "externalsor", "003", "Error 5xx al realizar petición HTTP", Priority.ALTA),
    J08004("08", "externalsor", "004", "Error de conexión", Priority.ALTA),

    /**
     * JPOS TRACE
     */
    J09001("09", "jpos-trace", "001", "Error procesando la comunicación HTTP", Priority.ALTA),
    /**
     * Service 09 reuses the 4xx and 5xx texts of service 08 under service number 09, so their
     * codes differ only in the prefix, for example 08-002 versus 09-003.
     */
    J09002("09", "jpos-trace", "002", "Timeout al enviar request", Priority.BAJA),
    J09003("09", "jpos-trace", "003", "Error 4xx al realizar petición HTTP", Priority.ALTA),
    J09004("09", "jpos-trace", "004", "Error 5xx al realizar petición HTTP", Priority.ALTA),
    /**
     * This message ends in a colon and a space, which getMessage keeps as-is.
     */
    J09005("09", "jpos-trace", "005", "Error al realizar request: ", Priority.ALTA),


    /**
     * SAF
     */
    J10001("10", "saf", "001", "Max attempts count has been reached: ", Priority.ALTA),

    /**
     * SOFTSWITCH MASTERCARD
     */
    J11001("11", "ss-mastercard", "001", "Sin código de respuesta, error de sistema", Priority.ALTA),;

    /**
     * serviceNumber has no getter and is visible only inside getCode. The fields are not final,
     * but only the constructor assigns them, so they keep their declared values.
     */
    private String serviceNumber;
    /**
     * serviceName is a short lowercase label shared by every constant of one service, matching the
     * group its serviceNumber marks.
     */
    private String serviceName;
    /**
     * code is unique only within a service: 001 appears in every service, so this field alone is
     * ambiguous until getCode adds the service number.
     */
    private String code;
    /**
     * message holds the raw alert text exactly as written in the constant list, including any
     * trailing space or colon.
     */
    private String message;
    /**
     * priority comes straight from the constant list; nothing derives it from the service or the
     * code.
     */
    private Priority priority;

    /**
     * Enum constructors are implicitly private, so these five values come only from the constant
     * list above. No argument is checked: a null or badly padded string passes straight into the
     * fields and later into getCode.
     */
    AlertCode(String serviceNumber, String serviceName, String code, String message, Priority priority) {
        this.serviceNumber = serviceNumber;
        this.serviceName = serviceName;
        this.code = code;
        this.message = message;
        this.priority = priority;
    }

    /**
     * Joins serviceNumber and code with a hyphen; for J05013, "05" + "-" + "013" gives "05-013".
     * Java string concatenation writes a null part as the text null rather than throwing.
     */
    public String getCode() {
        return serviceNumber + "-" + code;
    }

    /**
     * Returns the stored message verbatim, trailing spaces or colons included; it carries no
     * service prefix or code.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the service label, which is the same for every constant of one service number.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the Priority given for this constant in the list above; it is fixed per constant and
     * does not depend on the code or message.
     */
    public Priority getPriority() {
        return priority;
    }
}
