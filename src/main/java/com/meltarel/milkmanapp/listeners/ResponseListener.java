package com.meltarel.milkmanapp.listeners;

import com.meltarel.milkmanapp.models.ErrorInfo;

/**
 * Java interface so Kotlin sees the result as a platform type: implementations may declare it
 * nullable or not.
 */
public interface ResponseListener<T> {

    void onSuccess(T t);

    void onError(ErrorInfo e);
}
