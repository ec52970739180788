package com.dorteren.pulsar;

/**
 * XiValue - значение пакета для отображения
 * 
 */
class XiValue  {
    public String  valueString = ""; // Текстовое значение
    public float   valueFloat  = 0;  // Числовое значение
    public boolean strikeout   = false; // Зачеркнуть в отображении!
    
    @Override
    public String toString()  { //Как преобразовать в строку
        return valueString;
    } //toString
    
} //class
