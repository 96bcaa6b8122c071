package errors

import result.SalesIQResult

/** The backend could not be reached. */
class NetworkError(exception: Throwable? = null) :
    SalesIQResult.Error(ErrorUtils.NETWORK, "No network connection", exception)

/** The backend answered with an error status; [error] carries its code and message. */
class ServerError(val error: SalesIQResult.Error) : Exception(error.message)
