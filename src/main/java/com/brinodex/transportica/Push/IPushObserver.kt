package com.brinodex.transportica.Push

/**
 * Objects which implement this interface can receive pushes.
 */
interface IPushObserver
{
        // The push argument is nullable, so implementations must handle null.
        fun pushReceived(push: Push?): Boolean
}
