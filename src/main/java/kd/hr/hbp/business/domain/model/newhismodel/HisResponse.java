/*
 * Generic serializable wrapper around one result; serializing it succeeds only when the data it
 * holds is itself serializable.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;

/**
 * Response of a history version service.
 */
public class HisResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
