package io.github.belrotra.smart.converter;

import io.github.belrotra.smart.utils.DateUtils;

import java.util.Date;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Despite the name, this turns a Date into a String in the form 2024-01-31 13:05:09 (yyyy-MM-dd
 * HH:mm:ss).
 * As a bean it is added to the MVC conversion service.
 */
@Component
public class StringDateTimeConverter implements Converter<Date,String>{
	@Override
	public String convert(Date source) {
		return DateUtils.format(source, "yyyy-MM-dd HH:mm:ss");
	}
}
